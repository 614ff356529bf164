package state

/** A load state; only ranked states compare priorities. */
abstract class LoadState(@JvmField val priority: Int = 0)

/** The state a new holder starts in; any state replaces it. */
class InitialState private constructor() : LoadState() {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}

/** Any new state replaces it. */
open class ReplaceableState(priority: Int = 0) : LoadState(priority)

/** Replaced only by a state of higher priority. */
open class RankedState(priority: Int) : LoadState(priority)

/** Never replaced. */
open class TerminalState(priority: Int = 0) : LoadState(priority)
