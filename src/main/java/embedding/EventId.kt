/*
 * Wraps a single long value as an event id.
 */
package embedding

class EventId(@JvmField val value: Long)
