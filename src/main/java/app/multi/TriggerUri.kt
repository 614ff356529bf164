/*
 * A pending trigger URI's source number and timestamp, queued by TriggerRegistrar.
 */
package app.multi

class TriggerUri(@JvmField val source: Int, @JvmField val timestamp: Long)
