package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class StartAndChannelTest {
    /**
     * Only the interstitial preloader is reached here, through isPreloadedAdAvailable; it is a
     * shared object, so it is cleared after each test.
     */
    @After
    fun clear() = InterstitialPreloads.preloader.destroyAll()

    // The start class registers both channels, hands over the activity and unregisters.
    @Test
    fun startAttachesBothChannelsAndTheActivity() {
        val host = TestHost()
        // TestHost's init attached the activity, and the consent holder keeps it in fourth.
        assertSame(host.activity, host.plugin.consent!!.fourth)
        // No update has run yet, so canRequestAds is false; no preload was started, so nothing is
        // available.
        assertEquals(false, host.ump("ConsentInformation#canRequestAds")?.value)
        assertEquals(false, host.ads("MobileAds#isPreloadedAdAvailable", mapOf("preloadId" to "p", "className" to "InterstitialAd"))?.value)

        host.plugin.onDetachedFromActivity()
        // Without an activity the update answers an error whose code is "0".
        val noActivity = host.update(1)!!
        assertEquals("error", noActivity.kind)
        assertEquals("0", noActivity.value)

        host.plugin.onDetachedFromEngine(host.messenger)
        // After detaching from the engine neither channel has a handler; the messenger then
        // replies null, which invokeMethod reports as notImplemented.
        assertEquals("notImplemented", host.ump("ConsentInformation#canRequestAds")?.kind)
        assertEquals("notImplemented", host.ads("MobileAds#getNumAdsAvailable")?.kind)
    }

    // invokeMethod decodes success, error, notImplemented and a thrown exception.
    @Test
    fun invokeMethodDecodesEveryKindOfAnswer() {
        val host = TestHost()
        val channel = UmpConsentHandler(host.messenger, "test")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "echo" -> result.success(call.argument<Any>("value"))
                "fail" -> result.error("E", "failed", listOf(1))
                "throw" -> throw IllegalStateException("boom")
                else -> result.notImplemented()
            }
        }
        // The round trip keeps each type: equality would fail if the Int 3 came back as a Long or
        // the Long 4 as an Int.
        val value = mapOf("list" to listOf(null, true, false, 3, 4L, 5.5, "s"), "map" to mapOf("k" to "v"))
        assertEquals(value, host.call(channel, "echo", mapOf("value" to value))?.value)
        val failed = host.call(channel, "fail", null)!!
        // An error answer keeps the code and message; the details list is not checked.
        assertEquals(listOf("error", "E", "failed"), listOf(failed.kind, failed.value, failed.message))
        val thrown = host.call(channel, "throw", null)!!
        // A handler's exception becomes an error with code "error" and the exception's message.
        assertEquals(listOf("error", "error", "boom"), listOf(thrown.kind, thrown.value, thrown.message))
        assertEquals("notImplemented", host.call(channel, "other", null)?.kind)
        assertEquals("notImplemented", host.ump("UserMessagingPlatform#unknown")?.kind)
        assertEquals("notImplemented", host.ads("MobileAds#unknown")?.kind)

        // A null handler unregisters the channel, so the next call finds no handler and answers
        // notImplemented.
        channel.setMethodCallHandler(null)
        assertEquals("notImplemented", host.call(channel, "echo", mapOf("value" to 1))?.kind)
    }

    // Plain messages, on the messenger's thread and on a task queue; null unregisters.
    @Test
    fun sendMessageReachesPlainAndQueuedHandlers() {
        val messenger = Messenger()
        // The executor only stores tasks, so the test decides when the queued handler runs.
        val queued = ArrayList<Runnable>()
        val plain = UmpConsentHandler(messenger, "plain")
        val onQueue = UmpConsentHandler(messenger, "queued", ChannelCodec.INSTANCE, TaskQueue(Executor { queued.add(it) }), 11)
        plain.setMessageHandler { message, reply -> reply.reply("got $message") }
        onQueue.setMessageHandler { message, reply -> reply.reply(listOf(message, message)) }
        val replies = ArrayList<Any?>()

        plain.sendMessage("hello") { replies.add(it) }
        onQueue.sendMessage(7) { replies.add(it) }
        // The plain handler runs inside send and replies at once; the queued handler has not run
        // yet.
        assertEquals(listOf<Any?>("got hello"), replies)
        // Running the stored tasks delivers the queued reply [7, 7] after the plain one.
        queued.forEach { it.run() }
        assertEquals(listOf("got hello", listOf(7, 7)), replies)

        onQueue.setMessageHandler(null)
        onQueue.sendMessage(8) { replies.add(it) }
        // With the handler removed the messenger replies null straight away, without using the
        // queue.
        assertNull(replies.last())
    }

    // The UMP codec carries forms by hash code and the update's params; the plain codec neither.
    @Test
    fun umpCodecCarriesFormsAndParams() {
        val state = UmpCodecState()
        val codec = ChannelCodec(state)
        val form = ConsentFormImpl(FormDescriptor("payload", "key"), ConsentStore(TestHost().app))
        val params = ConsentParamsArgs(true, DebugSettings(2, listOf("a", "b")), "sync")
        // Encoding and decoding go through the same codec and state, as the plug-in's consent
        // channel does.
        val call = codec.decodeCall(codec.encodeCall(ChannelCall(mapOf("consentForm" to form, "params" to params), "m")))

        assertSame(form, call.argument<ConsentFormImpl>("consentForm"))
        // The form comes back as the same object, because the codec records it in state.forms
        // under its hash code.
        assertSame(form, state.forms[form.hashCode()])
        val read = call.argument<ConsentParamsArgs>("params")!!
        assertEquals(listOf(true, 2, listOf("a", "b"), "sync"), listOf(read.underAge, read.debugSettings!!.geography, read.debugSettings!!.testDeviceIds, read.syncId))
        // The codec without UMP state refuses both the form and an arbitrary object with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ChannelCodec.INSTANCE.encode(form) }
        assertThrows(IllegalArgumentException::class.java) { ChannelCodec.INSTANCE.encode(Any()) }
    }
}
