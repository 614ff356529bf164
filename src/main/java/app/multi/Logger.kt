package app.multi

import android.util.Log

/** Writes to the Android log under one tag, one channel per priority. */
class Logger(private val tag: String) {
    @JvmField val debug = Channel(Log.DEBUG)
    @JvmField val warn = Channel(Log.WARN)
    @JvmField val error = Channel(Log.ERROR)

    fun getTag() = tag

    inner class Channel(private val priority: Int) {
        fun log(message: String, vararg args: Any?) {
            Log.println(priority, tag, if (args.isEmpty()) message else message + ": " + args.joinToString())
        }

        fun logValue(value: Any?, message: String) = log(message, value)

        fun logArgs(a: Any?, b: Any?, message: String) = log(message, a, b)
    }

    companion object {
        // Marks a value as fit for the log; the Android log prints it as given.
        @JvmStatic fun wrap(value: String?): Any? = value
    }
}
