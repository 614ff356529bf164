package events

import logging.ModelEvent
import logging.TimingEvent

/**
 * Collects the event that a log record carries.
 */
data class EventBuilder(@JvmField var timingEvent: TimingEvent? = null, @JvmField var modelEvent: ModelEvent? = null)
