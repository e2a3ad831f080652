/*
 * The preloading channel's own types: requests as the channel sends them and as the SDK takes them,
 * preload configurations, the ad manager, the ad wrappers that polled ads are registered as, and
 * response infos.
 */
package unnamed

import ads_mobile_sdk.PolledAd
import ads_mobile_sdk.nl
import ads_mobile_sdk.or1
import ads_mobile_sdk.xb3

class AdRequestSpec(
    val keywords: List<String>?, val contentUrl: String?, val customTargeting: Map<String, String>?,
    val customTargetingLists: Map<String, List<String>>?, val nonPersonalizedAds: Boolean?,
    val neighboringContentUrls: List<String>?, val httpTimeoutMillis: Int?, val frameworkVersion: String?,
    val extras: Map<String, String>?
) {
    fun toRequest(adUnitId: String) = AdRequestData(adUnitId, this)
}

class AdRequestData(val adUnitId: String, val spec: AdRequestSpec)

class PreloadConfig(val request: AdRequestData, val bufferSize: Int?)

class ResponseInfoData(val responseId: String?, val mediationAdapterClassName: String?, val extras: Map<String, String>)

class ResponseInfoWrapper(val info: ResponseInfoData)

/** Keeps the ads registered under their ad ids and the response info of each. */
class AdManager {
    val ads = HashMap<Int, Any>()
    val responseInfos = HashMap<Int, ResponseInfoData>()

    fun registerAd(ad: Any, adId: Int) {
        ads[adId] = ad
    }

    fun setResponseInfo(adId: Int, info: ResponseInfoData) {
        responseInfos[adId] = info
    }
}

/** The loader kind that a wrapper reloads its ad with. */
class AdLoadHelper(val kind: Int)

class InterstitialAdWrapper(val adId: Int, val adManager: AdManager, val adUnitId: String, val request: AdRequestSpec, val loader: AdLoadHelper) {
    var ad: or1? = null
}

class RewardedAdWrapper(val adId: Int, val adManager: AdManager, val adUnitId: String, val request: AdRequestSpec, val loader: AdLoadHelper) {
    var ad: xb3? = null
}

class AppOpenAdWrapper(
    val adId: Int, val adManager: AdManager, val adUnitId: String, val request: AdRequestSpec, val orientation: Int?, val loader: AdLoadHelper
) {
    var ad: nl? = null
}

/** A polled interstitial: the response info of the ad that was taken from the buffer. */
class InterstitialPollResult(info: ResponseInfoData) : PolledAd(info)
