package mlkitcommon

/** Times one operation and keeps the error codes recorded on it; callers record through errorSink. */
class OperationTimer {
    @JvmField var startMs = 0L
    @JvmField var elapsedMs = -1L
    @JvmField val errors = ArrayList<ErrorCode>()
    val errorSink get() = this

    fun start() { startMs = System.currentTimeMillis() }

    fun stop() { elapsedMs = System.currentTimeMillis() - startMs }

    fun recordError(code: ErrorCode) { errors += code }

    fun record(code: ErrorCode) = recordError(code)

    override fun toString() = "OperationTimer(elapsedMs=$elapsedMs, errors=$errors)"
}
