/*
 * Binds a method-call handler to a named messenger channel. Incoming bytes are decoded by
 * DefaultMethodCodec into an Invocation, and the handler answers through a ResultSink. Each answer
 * is encoded back into a reply envelope, and the work runs on the given queue when there is one.
 */
package channel

import java.nio.ByteBuffer
import messaging.MessageHandler
import messaging.Messenger
import queue.WorkQueue
import reply.ReplyCallback

typealias MessageReceiver = MessageHandler

/** The answer to a method call. */
interface ResultSink {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

fun interface CallHandler {
    fun onMethodCall(call: Invocation, result: ResultSink)
}

fun interface DecodedMessageHandler {
    fun handle(message: Any?, reply: ReplyCallback)
}

class Invocation(@JvmField val name: String, @JvmField val arguments: Any?) {
    /**
     * Arguments must be a map or null. Null arguments give null for every key, and any other type
     * throws ClassCastException.
     */
    fun arg(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

/** A method channel: decodes calls posted on [name] and answers them with encoded envelopes. */
class ChannelEndpoint(
    private val messenger: Messenger,
    private val name: String,
    private val codec: DefaultMethodCodec,
    private val queue: WorkQueue?
) {
    fun setHandler(handler: CallHandler?) {
        // A null handler unregisters the channel; otherwise each message is decoded and dispatched
        // by call.
        messenger.setMessageHandler(name, handler?.let { MessageHandler { message, reply -> call(it, message, reply) } }, queue)
    }

    private fun call(handler: CallHandler, message: ByteBuffer, reply: messaging.Reply) {
        try {
            handler.onMethodCall(codec.decodeMethodCall(message), object : ResultSink {
                override fun success(result: Any?) = reply.send(codec.encodeSuccessEnvelope(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply.send(codec.encodeErrorEnvelope(code, message, details))

                // Not implemented is signalled by a null reply rather than an envelope.
                override fun notImplemented() = reply.send(null)
            })
        } catch (e: RuntimeException) {
            // A RuntimeException from decoding or from the handler, such as malformed JSON, is
            // answered with an error envelope whose code is "error".
            reply.send(codec.encodeErrorEnvelope("error", e.message, null))
        }
    }
}
