package events

import mlkitcommon.EventPayload
import mlkitcommon.LanguagePair

/** An ML event record; kind 1, the only one used, is a translator event for a language pair. */
class LogEvent(@JvmField val kind: Int) {
    @JvmField var pair: LanguagePair? = null
    @JvmField var payload: EventPayload? = null

    override fun toString() = "LogEvent(pair=$pair, payload=$payload)"
}
