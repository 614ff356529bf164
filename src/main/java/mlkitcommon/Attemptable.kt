/*
 * Declares one attempt operation that reports success as a boolean.
 */
package mlkitcommon

interface Attemptable {
    fun attempt(): Boolean
}
