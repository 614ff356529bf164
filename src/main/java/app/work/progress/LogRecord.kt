package app.work.progress

import events.EventBuilder
import logging.ModelType

/**
 * Multi-purpose log record: kind 0 carries a built event, kind 1 the outcome of a model operation.
 */
class LogRecord private constructor(@JvmField val kind: Int, @JvmField val event: EventBuilder?) {
    @JvmField var modelType: ModelType? = null
    @JvmField var succeeded = false

    constructor(builder: EventBuilder) : this(0, builder)

    constructor(kind: Int, flag: Boolean) : this(kind, null)

    override fun toString() = when (kind) {
        1 -> "ModelInfo(modelType=$modelType, succeeded=$succeeded)"
        else -> "LogRecord($event)"
    }
}
