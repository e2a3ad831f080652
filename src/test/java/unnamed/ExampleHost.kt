/*
 * The README's example: does the host's part with the stand-in messenger. It starts the plug-in
 * through AdsPlugin, attaches an activity, sends one call on the consent channel and one on the ads
 * channel, and prints the decoded replies.
 */
package unnamed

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
}
