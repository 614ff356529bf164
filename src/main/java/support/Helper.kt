package support

import logging.EventLogger
import mlkitcommon.EventName

/** Multi-purpose helper; kind 16 logs ML events through the EventLogger held in payload. */
class Helper(@JvmField val payload: Any?, @JvmField val context: Any?, @JvmField val extra: Any?, @JvmField val kind: Int) {
    fun log(event: Any?, name: EventName) = (payload as EventLogger).logTimed(name, event)
}
