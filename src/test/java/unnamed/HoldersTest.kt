/*
 * Tests the holders that UmpConsentHandler's constructors build: a text holder turned into a
 * spannable, a session refresher over SessionManager, the getInstance tracker holder, a copied map
 * snapshot and a scope tied to a Job. Robolectric supplies the Android span classes and the
 * application that getInstance needs. Each test builds its holders and checks them by the spans
 * they attach, the results they publish or the fields they expose.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HoldersTest {
    // Annotations span their ranges; the url and the language tag span the whole text.
    @Test
    fun spannableText() {
        // VERBATIM covers 0..5 ("hello") and the "fr" locale covers 6..11 ("world") of the
        // 11-character text.
        val parts = listOf(TextAnnotation(TextAnnotation.Kind.VERBATIM, 0, 5), LocaleAnnotation("fr", 6, 11))
        val text = UmpConsentHandler("hello world", parts, "https://example.test", "de").toSpannable()!!
        // Each span becomes [start, end, span], so the asserts compare ranges with take(2) and
        // inspect the span object at index 2.
        fun spans(type: Class<*>) = text.getSpans(0, text.length, type).map { listOf(text.getSpanStart(it), text.getSpanEnd(it), it) }

        assertEquals(listOf(0, 5), spans(TtsSpan::class.java).single().take(2))
        assertEquals("https://example.test", (spans(URLSpan::class.java).single()[2] as URLSpan).url)
        // The list compare depends on getSpans order: the annotation's "fr" span over 6..11 comes
        // before the whole-text "de" span over 0..11.
        assertEquals(listOf(listOf(6, 11, "fr"), listOf(0, 11, "de")),
            spans(LocaleSpan::class.java).map { it.take(2) + (it[2] as LocaleSpan).locale?.language })
        // With null annotations and an empty url and language tag, no span of any type is
        // attached.
        val plain = UmpConsentHandler("plain", null, "", "").toSpannable()!!
        assertEquals(0, plain.getSpans(0, plain.length, Any::class.java).size)
        // A null text gives a null spannable even when annotations are present.
        assertNull(UmpConsentHandler(null, parts, "u", "de").toSpannable())
    }

    // The session refresh publishes once; pending entries force it; a failure is retried.
    @Test
    fun sessionRefreshRunsOnce() = runBlocking<Unit> {
        val published = ArrayList<SessionResult>()
        // failures starts at 1, so only the first loader call throws (error raises
        // IllegalStateException); later calls return "session-" plus the forced flag.
        var failures = 1
        val loader = SessionLoader { forced -> if (failures-- > 0) error("offline") else "session-$forced" }
        val sessions = SessionManager(TaskRunner(Dispatchers.Unconfined), loader, RequestSink { published.add(it as SessionResult) })
        val refresher = UmpConsentHandler(sessions, emptyList<Any>())
        // The loader's exception reaches the caller; the inner runBlocking is needed because
        // assertThrows takes a plain lambda.
        assertThrows(IllegalStateException::class.java) { runBlocking { refresher.refreshOnce() } }
        refresher.refreshOnce()
        refresher.refreshOnce()
        // Two refreshes after the failure publish only one result, with forced false: a failed
        // refresh is retried, a successful one is not repeated.
        assertEquals(listOf("session-false"), published.map { it.session })

        // A new refresher over the same SessionManager with a non-empty pending list publishes
        // again, this time forced.
        UmpConsentHandler(sessions, listOf("pending")).refreshOnce()
        assertEquals(true, published.last().forced)
    }

    // getInstance keeps one holder; snapshots are copied; a closed scope closes its channel.
    @Test
    fun singletonSnapshotAndScope() {
        val app = RuntimeEnvironment.getApplication()
        val instance = UmpConsentHandler.getInstance(app, TaskRunner(Dispatchers.Unconfined))
        // A second call with the base context and another runner returns the same object, so the
        // first call's arguments stay in effect.
        assertSame(instance, UmpConsentHandler.getInstance(app.baseContext, TaskRunner(Dispatchers.IO)))
        assertSame(app, (instance.first as ChargeTracker).context)

        val snapshot = MapSnapshot(mapOf("a" to 1), emptyMap(), emptyMap(), emptyMap())
        // Writing into the holder's map leaves snapshot.primary as {a=1}, so the constructor
        // copies the map rather than sharing it.
        val copy = UmpConsentHandler(snapshot)
        (copy.first as HashMap<Any?, Any?>)["b"] = 2
        assertEquals(mapOf("a" to 1), snapshot.primary)

        val job = Job()
        val closed = ArrayList<Throwable?>()
        val scope = UmpConsentHandler(ScopeHost(job), ScopeListener { closed.add(it) }, ChannelOptions("scope"))
        val cause = IllegalStateException("closed")
        // Completing the job with a cause closes the channel in third, stores the cause in
        // fourth's Wrapper and calls the listener once with it.
        job.completeExceptionally(cause)
        assertTrue((scope.third as Channel<*>).isClosedForSend)
        assertSame(cause, (scope.fourth as Wrapper).value)
        assertEquals(listOf<Throwable?>(cause), closed)
    }
}
