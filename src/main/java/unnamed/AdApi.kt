/*
 * The types that AdWrapper and the coroutine classes run on: the ad API, its delegate, config
 * sources and readers, the JS context that modifiers configure, flag values and store tasks, and the
 * suspend blocks that run them.
 */
package unnamed

import ads_mobile_sdk.ma3
import ads_mobile_sdk.vx2
import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

interface AdApi {
    fun destroy()
}

/** The SDK ad behind a wrapper. */
interface AdDelegate {
    fun destroy()
    fun getResponseInfo(): ResponseInfoData
}

/** A source of raw config strings, read through a ValueReader. */
interface ConfigSource {
    fun a(key: String, reader: ValueReader): Any?
}

/** Parses one raw config string; null when the string does not parse. */
fun interface ValueReader {
    fun read(raw: String): Any?
}

fun interface ValueSource {
    fun get(): Any?
}

interface ValueFactory : ValueSource {
    override fun get(): Any
}

/** Values that modifiers set before scripts run in the context. */
class JsContext {
    val values = LinkedHashMap<String, Any?>()
}

fun interface Modifier {
    suspend fun apply(context: JsContext)
}

object LogUtils {
    fun debug(prefix: String, name: String, suffix: String, error: Throwable?) {
        Log.d("Ads", prefix + name + suffix, error)
    }
}

/** A suspend body run by runBlocking, a TaskRunner or a timeout. */
typealias SuspendBlock = suspend (CoroutineScope) -> Any?

class FlagValue(val value: Any?) {
    override fun equals(other: Any?) = other is FlagValue && other.value == value
    override fun hashCode() = value.hashCode()
}

/** Code 7 reads every flag of the source; code 10 prefetches the source's defaults into the store. */
class StoreTask(private val store: vx2, private val source: ma3, private val completion: Continuation<*>?, private val code: Int) :
    SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (code) {
        7 -> store.flags(source.a).mapValues { it.value.value }
        else -> {
            source.b.forEach { (key, value) -> store.flags(source.a).putIfAbsent(key, FlagValue(value)) }
            Unit
        }
    }
}
