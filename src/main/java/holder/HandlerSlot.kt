package holder

/** Holds the current handler of a channel, or null. */
class HandlerSlot {
    @JvmField
    var handler: Any? = null
}
