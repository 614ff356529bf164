package app.multi

/** The host's flags; a flag's value is the same for every app id. */
class Flags {
    fun isEnabled(appId: String?, flag: Flag) = flag.get(appId) as Boolean

    class Flag(@JvmField var value: Any?) {
        fun get(appId: String?): Any? = value
    }

    companion object {
        @JvmField val CLASSIFY_TRIGGER_ERRORS = Flag(true)
        // Seconds.
        @JvmField val MAX_RETRY_DELAY = Flag(64)
    }
}
