package support

import logging.EventLogger
import logging.EventType

/**
 * Hands one record to the logger; kind 1, the only one used, logs it under the installation id.
 */
class EventTask(
    private val logger: EventLogger,
    private val record: Any?,
    private val type: EventType,
    private val installationId: String,
    @JvmField val kind: Int,
    flag: Boolean
) : Runnable {
    override fun run() {
        logger.log(record, type, installationId)
    }
}
