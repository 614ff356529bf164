package mlkitcommon

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class JsonSyntaxError(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** A parsed JSON value. member() of a missing name holds null, so asText() on it throws NullPointerException. */
class JsonText(@JvmField val value: Any?) {
    fun asRecord() = JsonText(value as? JSONObject ?: throw JsonSyntaxError("not a JSON object: $value"))

    fun member(name: String) = JsonText((value as JSONObject).opt(name))

    fun asText() = value as String

    override fun toString() = value.toString()

    companion object {
        fun parse(text: String) = try {
            JsonText(JSONTokener(text).nextValue())
        } catch (e: JSONException) {
            throw JsonSyntaxError(e.message ?: text, e)
        }
    }
}
