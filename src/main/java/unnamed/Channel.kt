/*
 * The channel plumbing that the mode 11 wrapper of UmpConsentHandler drives: the decoded call and
 * its result, the handler and reply adapters that sit between the host's messenger and the
 * plug-in's handlers, and the codec that turns calls, results, errors and channel values into bytes.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/** A decoded method call: the method name and its arguments, usually a map. */
class ChannelCall(val arguments: Any?, val method: String) {
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

/** The answer to one call: exactly one of these is called. */
interface ChannelResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

fun interface CallHandler {
    fun handleMethodCall(call: ChannelCall, result: ChannelResult)
}

fun interface ReplyCallback {
    fun reply(reply: Any?)
}

fun interface MessageListener {
    fun onMessage(message: Any?, reply: ReplyCallback)
}

interface MsgCodec {
    fun encode(message: Any?): ByteBuffer?
    fun decode(message: ByteBuffer?): Any?
}

interface CallCodec {
    fun encodeCall(call: ChannelCall): ByteBuffer
    fun decodeCall(message: ByteBuffer): ChannelCall
    fun encodeSuccess(result: Any?): ByteBuffer
    fun encodeError(code: String, message: String?, details: Any?): ByteBuffer
    // Calls success or error on the result, as the envelope says.
    fun decodeEnvelope(envelope: ByteBuffer, result: ChannelResult)
}

/** Forms that the UMP codec has written, by hash code, so that a later call can name them. */
class UmpCodecState {
    val forms = HashMap<Int, ConsentFormImpl>()
}

/**
 * Tagged binary codec. Plain values: null, booleans, Int, Long, Double, String, List and Map. The
 * ads channel also carries AdRequestSpec and ResponseInfoWrapper; with a UmpCodecState it carries
 * ConsentFormImpl (by hash code), ConsentParamsArgs and DebugSettings.
 */
class ChannelCodec(private val state: UmpCodecState?) : CallCodec, MsgCodec {

    override fun encode(message: Any?): ByteBuffer? = if (message == null) null else bytes { write(it, message) }

    override fun decode(message: ByteBuffer?): Any? = if (message == null) null else read(input(message))

    override fun encodeCall(call: ChannelCall): ByteBuffer = bytes {
        write(it, call.method)
        write(it, call.arguments)
    }

    override fun decodeCall(message: ByteBuffer): ChannelCall {
        val input = input(message)
        val method = read(input) as String
        return ChannelCall(read(input), method)
    }

    override fun encodeSuccess(result: Any?): ByteBuffer = bytes {
        it.writeByte(0)
        write(it, result)
    }

    override fun encodeError(code: String, message: String?, details: Any?): ByteBuffer = bytes {
        it.writeByte(1)
        write(it, code)
        write(it, message)
        write(it, details)
    }

    override fun decodeEnvelope(envelope: ByteBuffer, result: ChannelResult) {
        val input = input(envelope)
        if (input.readByte().toInt() == 0) {
            result.success(read(input))
        } else {
            result.error(read(input) as String, read(input) as String?, read(input))
        }
    }

    private fun bytes(body: (DataOutputStream) -> Unit): ByteBuffer {
        val out = ByteArrayOutputStream()
        body(DataOutputStream(out))
        return ByteBuffer.wrap(out.toByteArray())
    }

    private fun input(buffer: ByteBuffer): DataInputStream {
        val array = ByteArray(buffer.remaining())
        buffer.get(array)
        return DataInputStream(ByteArrayInputStream(array))
    }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> { out.writeByte(INT); out.writeInt(value) }
            is Long -> { out.writeByte(LONG); out.writeLong(value) }
            is Double, is Float -> { out.writeByte(DOUBLE); out.writeDouble((value as Number).toDouble()) }
            is String -> { out.writeByte(STRING); out.writeUTF(value) }
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            is AdRequestSpec -> {
                out.writeByte(AD_REQUEST)
                with(value) {
                    listOf(keywords, contentUrl, customTargeting, customTargetingLists, nonPersonalizedAds,
                        neighboringContentUrls, httpTimeoutMillis, frameworkVersion, extras)
                }.forEach { write(out, it) }
            }
            is ResponseInfoWrapper -> {
                out.writeByte(RESPONSE_INFO)
                write(out, value.info.responseId)
                write(out, value.info.mediationAdapterClassName)
                write(out, value.info.extras)
            }
            is ConsentParamsArgs -> {
                out.writeByte(CONSENT_PARAMS)
                write(out, value.underAge)
                write(out, value.debugSettings)
                write(out, value.syncId)
            }
            is DebugSettings -> {
                out.writeByte(DEBUG_SETTINGS)
                write(out, value.geography)
                write(out, value.testDeviceIds)
            }
            is ConsentFormImpl -> {
                requireNotNull(state) { "Unsupported value: $value" }.forms[value.hashCode()] = value
                out.writeByte(CONSENT_FORM)
                out.writeInt(value.hashCode())
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun read(input: DataInputStream): Any? {
        return when (val tag = input.readUnsignedByte()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> input.readInt()
            LONG -> input.readLong()
            DOUBLE -> input.readDouble()
            STRING -> input.readUTF()
            LIST -> List(input.readInt()) { read(input) }
            MAP -> {
                val map = HashMap<Any?, Any?>()
                repeat(input.readInt()) { map[read(input)] = read(input) }
                map
            }
            AD_REQUEST -> AdRequestSpec(
                read(input) as List<String>?, read(input) as String?, read(input) as Map<String, String>?,
                read(input) as Map<String, List<String>>?, read(input) as Boolean?, read(input) as List<String>?,
                read(input) as Int?, read(input) as String?, read(input) as Map<String, String>?
            )
            RESPONSE_INFO -> ResponseInfoWrapper(
                ResponseInfoData(read(input) as String?, read(input) as String?, read(input) as Map<String, String>)
            )
            CONSENT_PARAMS -> ConsentParamsArgs(read(input) as Boolean?, read(input) as DebugSettings?, read(input) as String?)
            DEBUG_SETTINGS -> DebugSettings(read(input) as Int?, read(input) as List<*>?)
            CONSENT_FORM -> requireNotNull(state) { "Unsupported tag: $tag" }.forms[input.readInt()]
            else -> throw IllegalArgumentException("Unsupported tag: $tag")
        }
    }

    companion object {
        /** The plain codec, without consent state, that the messenger constructor uses. */
        @JvmField
        val INSTANCE = ChannelCodec(null)

        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val LIST = 12
        private const val MAP = 13
        private const val AD_REQUEST = 128
        private const val RESPONSE_INFO = 129
        private const val CONSENT_PARAMS = 130
        private const val DEBUG_SETTINGS = 131
        private const val CONSENT_FORM = 132
    }
}

/**
 * Sits on the messenger for a channel wrapper: mode 20 decodes a method call for a CallHandler and
 * encodes its answer (notImplemented replies null, a thrown exception replies an error); mode 4
 * decodes a plain message for a MessageListener and encodes its reply.
 */
class HandlerAdapter(private val channel: UmpConsentHandler, private val mode: Int, private val handler: Any) :
    Messenger.Handler {

    override fun onMessage(message: ByteBuffer?, reply: Messenger.Reply) {
        when (mode) {
            20 -> {
                val codec = channel.third as CallCodec
                try {
                    (handler as CallHandler).handleMethodCall(codec.decodeCall(message!!), object : ChannelResult {
                        override fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

                        override fun error(code: String, message: String?, details: Any?) =
                            reply.reply(codec.encodeError(code, message, details))

                        override fun notImplemented() = reply.reply(null)
                    })
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.second, "Failed to handle method call", e)
                    reply.reply(codec.encodeError("error", e.message, Log.getStackTraceString(e)))
                }
            }
            else -> {
                val codec = channel.third as MsgCodec
                (handler as MessageListener).onMessage(codec.decode(message)) { reply.reply(codec.encode(it)) }
            }
        }
    }
}

/**
 * Receives the reply to a sent message: mode 1 decodes a call's envelope into a ChannelResult (no
 * reply means notImplemented); mode 0 decodes a plain message for a ReplyCallback.
 */
class ReplyAdapter(private val channel: UmpConsentHandler, private val mode: Int, private val callback: Any) :
    Messenger.Reply {

    override fun reply(reply: ByteBuffer?) {
        when (mode) {
            1 -> {
                val result = callback as ChannelResult
                if (reply == null) result.notImplemented() else (channel.third as CallCodec).decodeEnvelope(reply, result)
            }
            else -> (callback as ReplyCallback).reply((channel.third as MsgCodec).decode(reply))
        }
    }
}

/** Kind 8 sends a preload event held for the main thread to the host as an onAdEvent call. */
class DeferredTask(private val channel: UmpConsentHandler, private val event: Any?, private val kind: Int, private val replied: Boolean) :
    Runnable {
    override fun run() {
        channel.invokeMethod("onAdEvent", event, null)
    }
}
