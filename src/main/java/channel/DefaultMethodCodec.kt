/*
 * Converts between values and UTF-8 JSON bytes for the channel layer. encode turns maps and
 * iterables into JSON objects and arrays, and decode parses the bytes and turns them back. The
 * method-call and envelope helpers are built on these two.
 */
package channel

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

typealias Decoder = DefaultMethodCodec

/**
 * JSON codec for messages, method calls ({"method", "args"}) and result envelopes
 * ([result] on success, [code, message, details] on error). Decoded objects and arrays are maps
 * and lists; map keys are sent as strings. Malformed JSON throws IllegalArgumentException.
 */
class DefaultMethodCodec {
    companion object {
        @JvmField
        val INSTANCE = DefaultMethodCodec()
    }

    fun encode(message: Any?): ByteBuffer? {
        // A null message encodes to a null buffer; the envelope helpers' !! holds because they
        // always pass a list.
        if (message == null) return null
        // A bare string is quoted here because wrap would leave it unquoted, which is not valid
        // JSON; hi becomes "hi".
        val text = if (message is String) JSONObject.quote(message) else wrap(message).toString()
        return ByteBuffer.wrap(text.toByteArray())
    }

    fun decode(message: ByteBuffer?): Any? {
        // A null or empty buffer decodes to null, matching encode(null).
        if (message == null || !message.hasRemaining()) return null
        try {
            // Charset decoding consumes the buffer, which moves its position to its limit.
            return unwrap(JSONTokener(Charsets.UTF_8.decode(message).toString()).nextValue())
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    // Map keys become strings.
    private fun wrap(value: Any?): Any? = when (value) {
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(wrap(it)) } }
        else -> JSONObject.wrap(value)
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null, so nulls survive an encode followed by a decode.
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        else -> value
    }

    fun encodeMethodCall(call: Invocation): ByteBuffer = encode(mapOf("method" to call.name, "args" to call.arguments))!!

    fun decodeMethodCall(message: ByteBuffer): Invocation {
        // A top level that is not an object, or a method that is missing or not a string, throws.
        val map = decode(message) as Map<*, *>
        return Invocation(map["method"] as String, map["args"])
    }

    /**
     * A success result is wrapped in a one-element list, so 5 encodes as [5].
     */
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(listOf(result))!!

    /**
     * An error is a three-element list; null message and details become JSON null, as in
     * ["error",null,null].
     */
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer = encode(listOf(code, message, details))!!
}
