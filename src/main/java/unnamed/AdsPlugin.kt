/*
 * The start class that the host engine calls: on attach to the engine it registers the consent
 * handler on the ump channel and the preloading handler on the ads channel; on attach to an
 * activity the consent handler gets it in its fourth slot.
 */
package unnamed

import android.app.Activity
import android.content.Context

class AdsPlugin {
    var consent: UmpConsentHandler? = null
    var adsChannel: UmpConsentHandler? = null
    var adManager: AdManager? = null

    fun onAttachedToEngine(messenger: Messenger, context: Context) {
        consent = UmpConsentHandler(messenger, context)
        val channel = UmpConsentHandler(messenger, ADS_CHANNEL)
        val manager = AdManager()
        channel.setMethodCallHandler(UmpConsentHandler(context, manager, channel))
        adsChannel = channel
        adManager = manager
    }

    fun onAttachedToActivity(activity: Activity) {
        consent?.fourth = activity
    }

    fun onDetachedFromActivity() {
        consent?.fourth = null
    }

    fun onDetachedFromEngine(messenger: Messenger) {
        UmpConsentHandler(messenger, "$ADS_CHANNEL/ump").setMethodCallHandler(null)
        adsChannel?.setMethodCallHandler(null)
        consent = null
        adsChannel = null
    }

    companion object {
        const val ADS_CHANNEL = "plugins.flutter.io/google_mobile_ads"
    }
}
