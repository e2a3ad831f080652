/*
 * Tests of the coroutine steps, each run directly under runBlocking. BatchLoadCoroutine,
 * CollectCoroutine and PrefetchCoroutine take a kind number first, and that number picks their
 * branch. Context edits are read back from the state flow that ContextProvider keeps for the
 * context object, so a test sees what the earlier steps wrote. The refresh tests install a parent
 * span in the static p24.a and read the span last recorded from p24.last. They clear the static
 * field afterwards, so later tests start with no parent.
 */
package unnamed

import ads_mobile_sdk.Span
import ads_mobile_sdk.a21
import ads_mobile_sdk.cz0
import ads_mobile_sdk.f21
import ads_mobile_sdk.fp
import ads_mobile_sdk.ld2
import ads_mobile_sdk.n41
import ads_mobile_sdk.nn2
import ads_mobile_sdk.oo2
import ads_mobile_sdk.or1
import ads_mobile_sdk.p24
import ads_mobile_sdk.ay2
import ads_mobile_sdk.w31
import ads_mobile_sdk.x6
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.CancellationException
import java.util.function.Supplier
import kotlinx.coroutines.currentCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    private val context = AdContext(Any())
    /**
     * Reads the current map of the context's state flow. Its keys are items, config/<name>,
     * prefetch/<name> and value/<name>.
     */
    private fun state() = ContextProvider.flowFor(context.context).state.value

    // List edits append, loadItems replaces, configs and flow values are recorded.
    @Test
    fun contextEdits() = runBlocking<Unit> {
        // Kind 0 appends to items, so two runs give [a, b]. Kind 1 replaces the list.
        BatchLoadCoroutine(0, context, listOf("a")).run()
        BatchLoadCoroutine(0, context, listOf("b")).run()
        assertEquals(listOf("a", "b"), state()["items"])
        BatchLoadCoroutine(1, context, listOf("c")).run()
        assertEquals(listOf("c"), state()["items"])
        ConfigLoadCoroutine("limit", context, 0.5).run()
        // The flow pairs each value with the request name and records the last value, 2, under
        // value/n.
        PrefetchCoroutine(0, 300, "ads", context).run()
        val emitted = TransformingFlow(flowOf(1, 2), ConfigRequest("n"), context).toList()
        assertEquals(listOf("n" to 1, "n" to 2), emitted)
        assertEquals(listOf(0.5, 300L, 2), listOf(state()["config/limit"], state()["prefetch/ads"], state()["value/n"]))
    }

    // Kind 0 completes the target, other kinds await the pending task.
    @Test
    fun collectCompletesOrAwaits() = runBlocking<Unit> {
        val completion = Completion()
        // Kind 0 completes the target and returns Unit. Kind 1 awaits the pending task and returns
        // its value.
        assertEquals(Unit, CollectCoroutine(0, completion).run())
        assertTrue(completion.isDone())
        assertEquals("x", CollectCoroutine(1, PendingTask(CompletableDeferred<Any?>("x"))).run())
    }

    // Kind 1 calls the network client, kind 3 runs a named scoped call within the timeout.
    @Test
    fun networkCallAndScopedCall() = runBlocking<Unit> {
        val client = ld2()
        val network = ShadowNetwork.newInstance(5)
        // Kind 1 passes the timeout and the network to the client, which records them as a pair.
        PrefetchCoroutine(1, 250, client, network).run()
        assertEquals(listOf(250L to network), client.calls)
        // Returns the CoroutineName in effect, which shows that kind 3 runs the block under the
        // scope's name.
        val named: SuspendBlock = { currentCoroutineContext()[CoroutineName]?.name }
        val slow: SuspendBlock = { delay(1000) }
        assertEquals("scope", PrefetchCoroutine(3, 1000, CallScope("scope"), named).run())
        // assertThrows takes a plain lambda, so the suspending run needs its own runBlocking. A 10
        // ms limit against a 1000 ms delay times out.
        assertThrows(TimeoutCancellationException::class.java) {
            runBlocking { PrefetchCoroutine(3, 10, CallScope("slow"), slow).run() }
        }
    }

    /**
     * Builds the object under test over a config holding gads:pc:enable_auto_refresh and pairs it
     * with the refresher that its supplier returns on every call, so the test can read what that
     * refresher saw. failure is handed to the refresher.
     */
    private fun cache(failure: Throwable?, enabled: String = "true"): Pair<nn2, oo2> {
        val refresher = oo2(failure)
        return nn2(or1(cz0(mapOf("gads:pc:enable_auto_refresh" to enabled))), Supplier { refresher }, null) to refresher
    }

    // Kind 2 refreshes only when enabled, counts retries and attaches stats to a closed span.
    @Test
    fun persistentCacheRefresh() = runBlocking<Unit> {
        // A timestamp 1500 ms in the past and a count of 2. The span's elapsed time is then at
        // least 1500 ms, and the count after one refresh is 3.
        val params = fp(null, null, null, fp.Key("k"), System.currentTimeMillis() - 1500, 2)
        val (disabled, idle) = cache(null, "false")
        // With the flag false, nothing is refreshed or counted.
        PrefetchCoroutine(2, 0, disabled, params).run()
        assertEquals(listOf(0, 0), listOf(disabled.refreshes, idle.refreshed.size))

        // Installed as the parent span. The step puts it back after it closes the child span it
        // opened.
        val parent = Span(w31.CUI_NAME_PERSISTENT_CACHE_AUTO_REFRESH, null)
        p24.a = parent
        val (enabled, refresher) = cache(null)
        PrefetchCoroutine(2, 0, enabled, params).run()
        assertEquals(listOf("k"), refresher.refreshed)
        assertEquals(3, enabled.h["k"])
        val span = p24.last!!
        assertEquals(3, span.b.f!!.refreshCount)
        assertTrue(span.b.f!!.elapsedMillis >= 1500 && span.closed)
        assertSame(parent, p24.a)
        // Cleared so that later tests run without a parent span.
        p24.a = null
    }

    // Refresh failures are recorded on the span and mapped to the SDK's exceptions.
    @Test
    fun refreshFailuresAreMapped() = runBlocking<Unit> {
        val params = fp(null, null, null, fp.Key("k"), 0, 0)
        // Runs a refresh whose refresher fails with e and returns what escapes; the !! fails the
        // test if nothing is thrown. Every failure is listed on the span. Errors are recorded only
        // for failures outside the three passed-through kinds.
        suspend fun failWith(e: Throwable): Throwable {
            val thrown = try { PrefetchCoroutine(2, 0, cache(e).first, params).run(); null } catch (t: Throwable) { t }!!
            val span = p24.last!!
            assertSame(e, span.failures.single())
            assertEquals(e !is SdkFailure && e !is CancellationException && e !is PassThroughException, span.errors.isNotEmpty())
            return thrown
        }
        val pass = PassThroughException("p")
        // PassThroughException and an existing f21 escape unchanged. SdkFailure becomes n41,
        // CancellationException becomes a21, and anything else becomes f21.
        assertSame(pass, failWith(pass))
        assertTrue(failWith(SdkFailure("s")) is n41)
        assertTrue(failWith(CancellationException("c")) is a21)
        val known = f21(RuntimeException())
        assertSame(known, failWith(known))
        assertTrue(failWith(IllegalStateException("x")) is f21)
    }

    // Other kinds wait the timeout and report the ad as held too long.
    @Test
    fun heldTooLongReport() = runBlocking<Unit> {
        // Kind 4 waits out the 1000 ms timeout and then reports, writing the limit as 1s in the
        // text.
        PrefetchCoroutine(4, 1000, "target", ay2("unit", "response")).run()
        assertEquals("HELD_TOO_LONG_AFTER_POLL unit target response: Ad held without presentation for longer than the 1s limit.", x6.reports.last())
    }
}
