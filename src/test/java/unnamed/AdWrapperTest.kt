package unnamed

import ads_mobile_sdk.PolledAd
import ads_mobile_sdk.`is`
import ads_mobile_sdk.cz0
import ads_mobile_sdk.ma3
import ads_mobile_sdk.or1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdWrapperTest {
    // Flags over the SDK store: prefetch loads defaults, events change values.
    @Test
    fun flagsPrefetchAndEvents() {
        val ad = or1(ma3("wrapper-test", mapOf("on" to true, "count" to 2.9)))
        assertFalse(ad.hasFlag("on"))
        assertFalse(ad.getBooleanFlag("on"))
        assertEquals(0, ad.getIntFlag("count"))
        ad.prefetch()
        assertTrue(ad.hasFlag("on") && ad.getBooleanFlag("on"))
        assertEquals(2, ad.getIntFlag("count"))
        assertEquals(mapOf("on" to true, "count" to 2.9), ad.getAllFlags())

        assertTrue(ad.submitEvent("on", FlagValue(false), ValueSource { "src" }))
        assertFalse(ad.submitEvent("on", FlagValue(false), ValueSource { "src" }))
        assertEquals(FlagValue(false), ad.getValueFor("on"))
        assertEquals(FlagValue(null), ad.getValueFor("missing"))
    }

    // Config lookups fall back to the default when a value is missing or does not parse.
    @Test
    fun configOrDefault() {
        val ad = or1(cz0(mapOf("yes" to "true", "bad" to "maybe")))
        assertEquals(true, ad.getConfigOr("yes", false, `is`.a))
        assertEquals(false, ad.getConfigOr("bad", false, `is`.a))
        assertEquals("d", ad.getConfigOr("missing", "d", `is`.a))
    }

    // Modifiers apply in map order; a value that is no modifier stops after the earlier ones.
    @Test
    fun modifiersApplyInOrder() {
        val context = JsContext()
        val modifiers = linkedMapOf<String, Any>("a" to Modifier { it.values["x"] = 1 }, "b" to Modifier { it.values["x"] = 2 })
        runBlocking { or1(modifiers).runModifiers(context) }
        assertEquals(2, context.values["x"])
        modifiers["c"] = "not a modifier"
        modifiers["d"] = Modifier { it.values["x"] = 4 }
        assertThrows(ClassCastException::class.java) { runBlocking { or1(modifiers).runModifiers(context) } }
        assertEquals(2, context.values["x"])
    }

    // Destroy and response info go to the delegate; other sources fail on the cast.
    @Test
    fun delegateCalls() {
        val info = ResponseInfoData("id", "adapter", emptyMap())
        val delegate = PolledAd(info)
        val ad = or1(delegate)
        assertSame(info, ad.getResponseInfo())
        ad.destroy()
        assertTrue(delegate.destroyed)
        assertThrows(ClassCastException::class.java) { or1(cz0(emptyMap())).destroy() }
    }
}
