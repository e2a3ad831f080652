package unnamed

import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreloadTest {
    private val host = TestHost()

    @After
    fun clear() = listOf(InterstitialPreloads.preloader, RewardedPreloads.preloader, AppOpenPreloads.preloader).forEach { it.destroyAll() }

    /**
     * Defaults className and preloadId "p"; a later pair with the same key, such as "preloadId" to
     * "q", replaces the default because mapOf keeps the last value.
     */
    private fun args(className: String, vararg pairs: Pair<String, Any?>) = mapOf("className" to className, "preloadId" to "p", *pairs)

    private fun events() = host.messenger.sent.filter { it.method == "onAdEvent" }.map { (it.arguments as Map<*, *>)["eventName"] }

    // Start, count, poll into a registered wrapper, events back to the host, destroy.
    @Test
    fun preloadPollAndDestroy() {
        val request = AdRequestSpec(listOf("k"), null, null, null, null, null, null, "fw", null)
        assertEquals("success", host.ads("MobileAds#startPreloading", args("InterstitialAd", "adUnitId" to "unit", "bufferSize" to 2, "request" to request))?.kind)
        assertEquals(listOf("onAdPreloaded", "onAdPreloaded"), events())
        assertEquals(true, host.ads("MobileAds#isPreloadedAdAvailable", args("InterstitialAd"))?.value)
        assertEquals(2, host.ads("MobileAds#getNumAdsAvailable", args("InterstitialAd"))?.value)
        val info = mapOf("adUnitId" to "unit", "bufferSize" to 2)
        // A configuration is answered as a map of adUnitId and bufferSize; the plural form keys
        // these maps by preload id.
        assertEquals(info, host.ads("MobileAds#getPreloadConfiguration", args("InterstitialAd"))?.value)
        assertEquals(mapOf("p" to info), host.ads("MobileAds#getPreloadConfigurations", args("InterstitialAd"))?.value)

        // Polling takes the first buffered ad and registers a wrapper under adId 7; the answer map
        // carries the ad unit id and a ResponseInfoWrapper.
        val polled = host.ads("MobileAds#pollAd", args("InterstitialAd", "adId" to 7))?.value as Map<*, *>
        assertEquals("unit", polled["adUnitId"])
        val wrapper = host.plugin.adManager!!.ads[7] as InterstitialAdWrapper
        assertEquals((polled["responseInfo"] as ResponseInfoWrapper).info.responseId, wrapper.ad!!.getResponseInfo().responseId)
        host.ads("MobileAds#pollAd", args("InterstitialAd", "adId" to 8))
        assertEquals("onAdsExhausted", events().last())
        // A poll on the empty buffer still succeeds, with a null value.
        assertNull(host.ads("MobileAds#pollAd", args("InterstitialAd", "adId" to 9))?.value)

        assertEquals("success", host.ads("MobileAds#destroyPreloader", args("InterstitialAd"))?.kind)
        // destroyPreloader drops the configuration, so the getter answers null.
        assertNull(host.ads("MobileAds#getPreloadConfiguration", args("InterstitialAd"))?.value)
    }

    // Without a request the default one carries the template versions from the manifest.
    @Test
    fun defaultRequestCarriesTheFrameworkVersion() {
        // The metadata goes in through the Robolectric package shadow, as the host app's manifest
        // would declare it, before any start.
        host.setMetaData(Bundle().apply {
            putString("io.flutter.plugins.googlemobileads.FLUTTER_GAME_TEMPLATE_VERSION", "3")
            putString("io.flutter.plugins.googlemobileads.FLUTTER_NEWS_TEMPLATE_VERSION", "2")
        })
        host.ads("MobileAds#startPreloading", args("RewardedAd", "adUnitId" to "unit"))
        val config = RewardedPreloads.preloader.getConfiguration("p")!!
        // The default request appends the news version (2) and then the game version (3) to the
        // "Flutter-GMA-9.3.0" prefix.
        assertEquals("Flutter-GMA-9.3.0_News-2_Game-3", config.request.spec.frameworkVersion)
        assertNull(config.bufferSize)
    }

    // Rewarded and app open polls get their own wrappers; destroyAll forgets only its class's ad unit ids.
    @Test
    fun rewardedAndAppOpenPollsAndDestroyAll() {
        host.ads("MobileAds#startPreloading", args("RewardedAd", "adUnitId" to "r"))
        // The app open preloader uses preload id "q" with a buffer of one ad.
        host.ads("MobileAds#startPreloading", args("AppOpenAd", "preloadId" to "q", "adUnitId" to "o", "bufferSize" to 1))
        host.ads("MobileAds#pollAd", args("RewardedAd", "adId" to 1))
        host.ads("MobileAds#pollAd", args("AppOpenAd", "preloadId" to "q", "adId" to 2))
        assertEquals("r", (host.plugin.adManager!!.ads[1] as RewardedAdWrapper).adUnitId)
        assertEquals("o", (host.plugin.adManager!!.ads[2] as AppOpenAdWrapper).adUnitId)
        // The single app open ad was taken by the poll, leaving 0.
        assertEquals(0, host.ads("MobileAds#getNumAdsAvailable", args("AppOpenAd", "preloadId" to "q"))?.value)

        // destroyAllPreloaders with AppOpenAd clears only the app open preloader; the rewarded
        // configuration on "p" survives with a null buffer size.
        host.ads("MobileAds#destroyAllPreloaders", args("AppOpenAd"))
        assertEquals(mapOf("adUnitId" to "r", "bufferSize" to null), host.ads("MobileAds#getPreloadConfiguration", args("RewardedAd"))?.value)
        assertEquals(emptyMap<Any, Any>(), host.ads("MobileAds#getPreloadConfigurations", args("AppOpenAd"))?.value)
    }

    // Missing or unsupported arguments answer PreloadError; pollAd of an unknown class answers null.
    @Test
    fun badArgumentsAnswerPreloadError() {
        val methods = listOf("startPreloading", "isPreloadedAdAvailable", "getNumAdsAvailable", "getPreloadConfiguration",
            "getPreloadConfigurations", "destroyPreloader", "destroyAllPreloaders", "pollAd")
        for (method in methods) {
            // With no arguments every method answers the error code "PreloadError" (TestHost puts
            // an error's code in value).
            assertEquals(method, "PreloadError", host.ads("MobileAds#$method", mapOf<String, Any>())?.value)
        }
        for (method in methods - "pollAd") {
            // For all but pollAd, an unknown class with otherwise complete arguments fails with an
            // error message naming the class.
            val answer = host.ads("MobileAds#$method", args("BannerAd", "adUnitId" to "u", "adId" to 1))!!
            assertEquals(method, "Unsupported className: BannerAd", answer.message)
        }
        val poll = host.ads("MobileAds#pollAd", args("BannerAd", "adId" to 1))!!
        // pollAd of an unknown class is not an error: it succeeds with null.
        assertTrue(poll.kind == "success" && poll.value == null)
    }
}
