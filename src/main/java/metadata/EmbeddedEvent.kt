/*
 * A record of an event's scheme, value, duration, id and payload bytes.
 */
package metadata

class EmbeddedEvent(
    @JvmField val scheme: String,
    @JvmField val value: String,
    @JvmField val duration: Long,
    @JvmField val eventId: Long,
    @JvmField val payload: ByteArray
)
