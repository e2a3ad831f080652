/*
 * Stand-in for the ads SDK's internals (an ad service, not rebuilt): only the members that the
 * plug-in calls, over a real in-memory flag store, the preloaders' ad buffers, a tracer, and
 * recorders for network calls, cache refreshes and reports. Names are the SDK's obfuscated ones.
 */
@file:Suppress("ClassName")

package ads_mobile_sdk

import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import unnamed.AdDelegate
import unnamed.AdWrapper
import unnamed.AppOpenPreloads
import unnamed.ConfigSource
import unnamed.FlagValue
import unnamed.InterstitialPollResult
import unnamed.InterstitialPreloads
import unnamed.RefreshStatsBuilder
import unnamed.ResponseInfoData
import unnamed.RewardedPreloads
import unnamed.SuspendBlock
import unnamed.TraceOptions
import unnamed.ValueReader
import unnamed.ValueSource
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The SDK's component root. */
object d21 {
    fun a(): Any = vh0.INSTANCE
}

class vh0 private constructor() {
    private val store = vx2()
    val z1: Supplier<vx2> = Supplier { store }

    companion object {
        val INSTANCE = vh0()
    }
}

/** The flag store: flags per namespace, and the events submitted to it. */
class vx2 {
    private val namespaces = ConcurrentHashMap<String, MutableMap<String, FlagValue>>()
    val events = ArrayList<Triple<String, Any?, Any?>>()

    fun flags(namespace: String): MutableMap<String, FlagValue> = namespaces.getOrPut(namespace) { ConcurrentHashMap() }
}

/** A flag namespace and the defaults that a prefetch loads into the store. */
class ma3(val a: String, val b: Map<String, Any?>)

/** The SDK's coroutine context. */
class z24 : AbstractCoroutineContextElement(z24) {
    companion object Key : CoroutineContext.Key<z24>
}

class sx2(private val source: ma3, private val store: vx2, private val key: String, private val completion: Continuation<*>?) : SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? = store.flags(source.a)[key]?.value as? Boolean ?: false
}

/** Kind 0 reads the flag value, 1 whether it is set, 2 its number (0 when unset). */
class jv2(private val source: ma3, private val store: vx2, private val key: String, private val completion: Continuation<*>?, private val kind: Int) :
    SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val value = store.flags(source.a)[key]
        return when (kind) {
            0 -> value ?: FlagValue(null)
            1 -> value != null
            else -> value?.value as Number? ?: 0
        }
    }
}

/** Stores the event's value under its name and records it with its source's value; true when the value changed. */
class dx2(
    private val store: vx2, private val eventName: String, private val source: ma3, private val value: FlagValue,
    private val valueSource: ValueSource, private val completion: Continuation<*>?
) : SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        store.events.add(Triple(eventName, value.value, valueSource.get()))
        return store.flags(source.a).put(eventName, value) != value
    }
}

/** Polls one ad: kind 1 interstitial, 2 rewarded, 0 app open; null when none is ready. */
class bw2(private val poller: vx2, private val preloadId: String, private val completion: Continuation<*>?, private val kind: Int) : SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        1 -> InterstitialPreloads.preloader.take(preloadId)?.let { InterstitialPollResult(it) }
        2 -> RewardedPreloads.preloader.take(preloadId)?.let { vq1(it) }
        else -> AppOpenPreloads.preloader.take(preloadId)?.let { km1(it) }
    }
}

open class PolledAd(private val info: ResponseInfoData) : AdDelegate {
    var destroyed = false

    override fun destroy() {
        destroyed = true
    }

    override fun getResponseInfo() = info
}

class vq1(info: ResponseInfoData) : PolledAd(info)

class km1(info: ResponseInfoData) : PolledAd(info)

/** The SDK's interstitial, rewarded and app open ads. */
class or1(source: Any?) : AdWrapper(source)

class xb3(source: Any?) : AdWrapper(source)

class nl(source: Any?) : AdWrapper(source)

/** Config values kept as strings. */
class cz0(private val values: Map<String, String>) : ConfigSource {
    override fun a(key: String, reader: ValueReader): Any? = values[key]?.let { reader.read(it) }
}

object `is` {
    val a = ValueReader { it.toBooleanStrictOrNull() }
}

open class a31(cause: Throwable) : Exception(cause)

class n41(cause: Throwable) : a31(cause)

class a21(cause: Throwable) : a31(cause)

class f21(cause: Throwable) : a31(cause)

class a53

class uq1

class p83(val a: Int, val b: Any?, val c: Boolean, val d: Int)

class mc

class s24(val a: a53, val b: uq1, val c: p83, val d: mc)

enum class w31 { CUI_NAME_PERSISTENT_CACHE_AUTO_REFRESH }

class SpanData {
    var f: fq2? = null
}

/** A trace span: b holds its data, a records an error and b(e) a failure; closing ends it. */
class Span(val name: w31, private val parent: Span?) : AutoCloseable {
    val b = SpanData()
    val errors = ArrayList<Throwable>()
    val failures = ArrayList<Throwable>()
    var closed = false

    fun a(e: Throwable) {
        errors.add(e)
    }

    fun b(e: Throwable) {
        failures.add(e)
    }

    override fun close() {
        closed = true
        p24.a = parent
    }
}

class Trace(val a: Span)

/** The tracer: a is the current span. */
object p24 {
    var a: Span? = null
    var last: Span? = null

    fun b(): p24 = this

    fun a(name: w31, options: TraceOptions, child: Boolean): Span = Span(name, a).also { a = it; last = it }

    fun a(): Trace = Trace(a!!)
}

object jd3 {
    fun a(tracer: Any?, name: w31, options: TraceOptions, stats: s24): Span = Span(name, null).also { p24.a = it; p24.last = it }
}

/** Refresh stats. */
class fq2(val elapsedMillis: Long, val refreshCount: Int) {
    fun u(): Any = RefreshStatsBuilder(elapsedMillis, refreshCount)

    companion object {
        fun v() = RefreshStatsBuilder(0, 0)
    }
}

/** The persistent cache refresher: refreshes by recording the key, or throws its failure. */
class oo2(private val failure: Throwable?) {
    val refreshed = ArrayList<String>()

    fun a(b: Any?, c: Any?, d: Any?, e: fp.Key) {
        if (failure != null) throw failure
        refreshed.add(e.a)
    }
}

/** The persistent cache: c its config, b its refresher, d its tracer, h the retry count per key. */
class nn2(val c: AdWrapper, val b: Supplier<oo2>, val d: Any?) {
    val h = HashMap<String, Int>()
    var refreshes = 0

    companion object {
        fun a(cache: nn2) {
            cache.refreshes++
        }
    }
}

/** Refresh params: e the key, f when they were made, h the retries so far. */
class fp(val b: Any?, val c: Any?, val d: Any?, val e: Key, val f: Long, val h: Int) {
    class Key(val a: String)
}

/** The network client: records each call. */
class ld2 {
    val calls = ArrayList<Pair<Long, Network>>()

    fun a(timeoutMillis: Long, network: Network, c: Any?, d: Boolean) {
        calls.add(timeoutMillis to network)
    }
}

/** A held ad: a its ad unit, c its response id. */
class ay2(val a: String, val c: String)

enum class ly2 { HELD_TOO_LONG_AFTER_POLL }

object x6 {
    val reports = ArrayList<String>()

    fun a(adUnit: String, reason: ly2, target: String, responseId: String, message: String, mask: Int) {
        reports.add("$reason $adUnit $target $responseId: $message")
    }
}

class t41 {
    suspend fun runWithin(timeoutMillis: Long, block: SuspendBlock): Any? = withTimeout(timeoutMillis, block)

    companion object {
        val f = t41()
    }
}
