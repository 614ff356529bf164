package flow

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current value; compareAndSet swaps it only when it is still the expected one.
 */
class StateHolder<T>(initial: T) : AtomicReference<T>(initial) {
    val value: T
        get() = get()
}

object StateFlows {
    fun <T> create(initial: T): StateHolder<T> = StateHolder(initial)
}
