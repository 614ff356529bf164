/*
 * Holds header name and value pairs taken from a builder, with checks for names and values.
 */
package http

import com.facebook.f0_2

/** Request headers as name, value, name, value, ... */
class HeaderSet(builder: f0_2) {
    @JvmField val values: Array<String> = builder.a.toTypedArray()

    companion object {
        fun checkName(name: String) {
            // A name must be non-empty printable ASCII without spaces, so X-Id passes and "X Id"
            // fails.
            require(name.isNotEmpty() && name.all { it in '\u0021'..'\u007e' }) { "bad header name: $name" }
        }

        fun checkValue(value: String, name: String) {
            require(value.all { it == '\t' || it in '\u0020'..'\u007e' }) { "bad value for header $name" }
        }
    }
}
