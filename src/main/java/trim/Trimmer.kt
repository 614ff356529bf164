package trim

import stacktrace.TrimmingStrategy

/** Stack trace trimming by kind. Kind 3 keeps at most 1024 frames: the top 512 and the bottom 512. */
class Trimmer(@JvmField val kind: Int) : TrimmingStrategy {
    override fun getTrimmedStackTrace(stackTrace: Array<StackTraceElement?>): Array<StackTraceElement?> = when (kind) {
        3 -> if (stackTrace.size <= 1024) stackTrace
            else stackTrace.copyOfRange(0, 512) + stackTrace.copyOfRange(stackTrace.size - 512, stackTrace.size)
        else -> throw IllegalStateException("Trimmer kind $kind")
    }
}
