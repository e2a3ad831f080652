/*
 * Test helper doing the host's part: starts the plug-in through AdsPlugin on a recording stand-in
 * messenger, attaches a Robolectric activity, calls methods through mode 11 channel wrappers and
 * runs the consent executor and the main looper until the answers are in.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

class Answer(val kind: String, val value: Any?, val message: String? = null)

class RecordingMessenger : Messenger() {
    val sent = ArrayList<ChannelCall>()

    override fun send(channel: String, message: ByteBuffer?, reply: Reply?) {
        if (channel == TestHost.ADS) message?.let { sent.add(ChannelCodec.INSTANCE.decodeCall(it.duplicate())) }
        super.send(channel, message, reply)
    }
}

class TestHost(attachActivity: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = RecordingMessenger()
    val plugin = AdsPlugin()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        plugin.onAttachedToEngine(messenger, app)
        if (attachActivity) plugin.onAttachedToActivity(activity)
    }

    val umpState = plugin.consent!!.first as UmpCodecState
    val info get() = UmpComponents.from(app).consentInfoProvider.get() as ConsentInfo

    /** Gives the application the metadata that the host app's manifest would declare. */
    fun setMetaData(metaData: Bundle) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
    }

    fun ump(method: String, args: Any? = null) = umpLater(method, args)()

    /** Sends a consent call and answers a getter, for answers that come only once a form closes. */
    fun umpLater(method: String, args: Any? = null) =
        later(UmpConsentHandler(messenger, "$ADS/ump", ChannelCodec(umpState), null, 11), method, args)

    fun ads(method: String, args: Any? = null) = call(UmpConsentHandler(messenger, ADS), method, args)

    fun update(geography: Int, underAge: Boolean? = null, syncId: String? = null) =
        ump("ConsentInformation#requestConsentInfoUpdate", mapOf("params" to ConsentParamsArgs(underAge, DebugSettings(geography, listOf("dev")), syncId)))

    fun call(channel: UmpConsentHandler, method: String, args: Any?) = later(channel, method, args)()

    fun later(channel: UmpConsentHandler, method: String, args: Any?): () -> Answer? {
        var answer: Answer? = null
        channel.invokeMethod(method, args, object : ChannelResult {
            override fun success(result: Any?) { answer = Answer("success", result) }
            override fun error(code: String, message: String?, details: Any?) { answer = Answer("error", code, message) }
            override fun notImplemented() { answer = Answer("notImplemented", null) }
        })
        flush()
        return { answer }
    }

    fun flush() = repeat(4) {
        UmpComponents.from(app).executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val ADS = AdsPlugin.ADS_CHANNEL
    }
}
