/*
 * Joins any values into one string with no separator; a null part becomes "null".
 */
package strings

object Strings {
    fun join(vararg parts: Any?): String = parts.joinToString("")
}
