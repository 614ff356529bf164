/*
 * Turns a stack trace array into its trimmed form; Trimmer implements it.
 */
package stacktrace

interface TrimmingStrategy {
    fun getTrimmedStackTrace(stackTrace: Array<StackTraceElement?>): Array<StackTraceElement?>
}
