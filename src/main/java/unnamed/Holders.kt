/*
 * The types of the UmpConsentHandler modes that are not channel handlers: crypto parameters and
 * keys, text annotations for toSpannable, the session refresh, the trackers of getInstance, the
 * adaptive traffic state, map snapshots, the scope holder and the request holder.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

enum class CryptoConstants { VARIANT_TINK, VARIANT_CRUNCHY, VARIANT_NO_PREFIX, SHA256, SHA384, SHA512 }

enum class HmacHash { SHA1, SHA224, SHA256, SHA384, SHA512 }

enum class CurveType { NIST_P256, NIST_P384, NIST_P521 }

enum class KeyVariant { TINK, CRUNCHY, LEGACY, NO_PREFIX }

enum class FormatOption { TINK, NO_PREFIX, DER, IEEE_P1363 }

class AesCtrHmacParams(val aesKeySizeBytes: Int, val hmacKeySizeBytes: Int, val variant: CryptoConstants) {
    fun hasIdRequirement() = variant != CryptoConstants.VARIANT_NO_PREFIX
}

class AesCtrHmacKey(val params: AesCtrHmacParams, val aesKey: Carrier, val hmacKey: Carrier, val outputPrefix: ByteSequence, val id: Int?)

class IvAeadParams(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: FormatOption)

class IvTagAeadParams(val keySize: Int, val ivSize: Int, val tagSize: Int, val variant: KeyVariant)

class EcdsaParams(val encoding: FormatOption, val curve: CurveType, val hash: CryptoConstants, val variant: KeyVariant)

class HmacParams(val keySize: Int, val tagSize: Int, val variant: KeyVariant, val hash: HmacHash)

class ByteSequence(val array: ByteArray)

/** Output prefixes: none, or a marker byte and the key id in four big-endian bytes. */
object OutputPrefixes {
    val EMPTY = ByteSequence(ByteArray(0))

    fun legacyPrefix(id: Int) = ByteSequence(ByteBuffer.allocate(5).put(0).putInt(id).array())

    fun tinkPrefix(id: Int) = ByteSequence(ByteBuffer.allocate(5).put(1).putInt(id).array())
}

object ErrorHelper {
    fun fail(message: String): Unit = throw GeneralSecurityException(message)

    fun illegalState(message: String): Unit = throw IllegalStateException(message)
}

/** A span request over [start, end): VERBATIM reads the range verbatim, LOCALE sets its language. */
open class TextAnnotation(val type: Kind, val start: Int, val end: Int) {
    enum class Kind { VERBATIM, LOCALE }
}

class LocaleAnnotation(val languageTag: String, start: Int, end: Int) : TextAnnotation(Kind.LOCALE, start, end)

object EnumUtil {
    /** The ordinal of an enum value; a status kept as its number counts from 1, so its ordinal is one less. */
    fun ordinal(value: Any): Int = if (value is Enum<*>) value.ordinal else value as Int - 1
}

/** Runs blocks on its dispatcher; the trackers keep it for their updates. */
class TaskRunner(private val dispatcher: CoroutineDispatcher) {
    suspend fun run(block: SuspendBlock): Any? = withContext(dispatcher, block)
}

fun interface SessionLoader {
    suspend fun load(forced: Boolean): String
}

class SessionResult(val session: String, val forced: Boolean)

/** Fetches sessions through its loader and publishes results to its sink. */
class SessionManager(private val runner: TaskRunner, private val loader: SessionLoader, val sink: RequestSink) {
    fun runner() = runner

    suspend fun fetch(forced: Boolean): Any = SessionResult(loader.load(forced), forced)
}

/** Refreshes the pending sessions of the holder with a forced fetch. */
class SessionTask(private val sessions: SessionManager, private val holder: UmpConsentHandler, private val completion: Continuation<*>?) :
    SuspendBlock {
    override suspend fun invoke(scope: CoroutineScope): Any? = sessions.fetch(true)
}

class Completion : CompletionTarget {
    private val deferred = CompletableDeferred<Unit>()

    fun isDone() = deferred.isCompleted

    fun complete(value: Unit) = deferred.complete(value)

    override fun onComplete() {
        complete(Unit)
    }
}

class ChargeTracker(val context: Context, val runner: TaskRunner)

class BatteryTracker(val context: Context, val runner: TaskRunner)

class NetworkTracker(val context: Context, val runner: TaskRunner)

class StorageTracker(val context: Context, val runner: TaskRunner)

/** Handed in by the network stack that reports adaptive traffic. */
interface AdaptiveTrafficListener

enum class AdaptiveRequestState { CRONET_ADAPTIVE_TRAFFIC_REQUEST_STATE_UNKNOWN, CRONET_ADAPTIVE_TRAFFIC_REQUEST_STATE_ACTIVE }

enum class AdaptiveWinner { CRONET_ADAPTIVE_TRAFFIC_WINNER_UNKNOWN, CRONET_ADAPTIVE_TRAFFIC_WINNER_PRIMARY }

class MapSnapshot(val primary: Map<Any?, Any?>, val secondary: Map<Any?, Any?>, val tertiary: Map<Any?, Any?>, val quaternary: Map<Any?, Any?>)

class ScopeHost(private val coroutineContext: CoroutineContext) {
    fun context() = coroutineContext
}

fun interface ScopeListener {
    fun onScopeClosed(cause: Throwable?)
}

class ChannelOptions(val name: String)

/** When the host's job completes, closes the holder's channel, keeps the cause and tells the listener. */
class CompletionHandler(private val listener: ScopeListener?, private val holder: UmpConsentHandler) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (holder.third as Channel<*>).close(cause)
        (holder.fourth as Wrapper).value = cause
        listener?.onScopeClosed(cause)
    }
}

class RequestSource(val name: String)

fun interface RequestSink {
    fun publish(result: Any?)
}

class RequestContext(val name: String)

class StateBox(var state: Int)
