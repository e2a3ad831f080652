/*
 * The README's example: does the host's part with the stand-in messenger. It starts the plug-in
 * through AdsPlugin, attaches an activity, sends one call on the consent channel and one on the ads
 * channel, and prints the decoded replies. The second example creates the internals that no
 * channel reaches: an ad wrapper over the SDK's flags, a coroutine, a crypto builder, a spannable
 * text holder and the tracker holder.
 */
package unnamed

import ads_mobile_sdk.ma3
import ads_mobile_sdk.or1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun startsThePluginAndCallsBothChannels() {
        val host = TestHost()
        val update = host.update(1)
        println("ump  ConsentInformation#requestConsentInfoUpdate -> ${update?.kind} ${update?.value}")
        val status = host.ump("ConsentInformation#getConsentStatus")
        println("ump  ConsentInformation#getConsentStatus -> ${status?.kind} ${status?.value}")
        val start = host.ads("MobileAds#startPreloading", mapOf("preloadId" to "p", "adUnitId" to "unit", "className" to "InterstitialAd"))
        val count = host.ads("MobileAds#getNumAdsAvailable", mapOf("preloadId" to "p", "className" to "InterstitialAd"))
        println("ads  MobileAds#startPreloading -> ${start?.kind}; MobileAds#getNumAdsAvailable -> ${count?.kind} ${count?.value}")
        host.messenger.sent.filter { it.method == "onAdEvent" }.forEach { println("host received onAdEvent ${(it.arguments as Map<*, *>)["eventName"]}") }
        InterstitialPreloads.preloader.destroyAll()
        assertEquals(2, status?.value)
        assertEquals(2, count?.value)
    }

    @Test
    fun createsTheInternals() {
        val ad = or1(ma3("example", mapOf("limit" to 3)))
        ad.prefetch()
        println("AdWrapper getIntFlag(limit) -> ${ad.getIntFlag("limit")}")
        val context = AdContext("example")
        runBlocking { BatchLoadCoroutine(0, context, listOf("a", "b")).run() }
        println("BatchLoadCoroutine -> ${ContextProvider.flowFor("example").state.value}")
        val builder = UmpConsentHandler(3)
        builder.setKeySize(32)
        builder.useDefaultIvSize()
        builder.useDefaultTagSize()
        builder.fourth = KeyVariant.TINK
        println("buildIvTagAeadParams -> tag size ${builder.buildIvTagAeadParams()?.tagSize}")
        println("toSpannable -> ${UmpConsentHandler("text", null, "https://example.test", "en").toSpannable()}")
        val trackers = UmpConsentHandler.getInstance(TestHost(false).app, TaskRunner(Dispatchers.Default))
        println("getInstance -> ${trackers.first?.javaClass?.simpleName}, ${trackers.fourth?.javaClass?.simpleName}")
        assertEquals(3, ad.getIntFlag("limit"))
    }
}
