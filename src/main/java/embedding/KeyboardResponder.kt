package embedding

interface KeyResponder

/** Keeps the keys that are pressed now: physical key to logical key. */
class KeyboardResponder : KeyResponder {
    @JvmField
    val state: MutableMap<Long, Long> = HashMap()
}
