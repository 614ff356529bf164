/*
 * A null-check helper that throws a bare NullPointerException on null input.
 */
package gmscommon

object Checks {
    @JvmStatic
    fun <T> checkNotNull(x: T?): T = x ?: throw NullPointerException()
}
