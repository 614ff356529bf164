/*
 * Pairs a work id with an integer state, giving value equality and a readable string in which the
 * state is shown through StateNames.
 */
package app.work.progress

import enums.EnumValues
import names.StateNames

/**
 * A class that maps the id of a WorkSpec to a State.
 */
class IdAndState {
    @JvmField
    var workId: String? = null

    @JvmField
    var state: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is IdAndState) {
                if (workId == other.workId && state == other.state) {
                    return true
                }
            }
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Throws NullPointerException when workId is null; equal objects share workId and state,
        // so their hashes match.
        val i = workId!!.hashCode() * 31
        return EnumValues.ordinal(state) + i
    }

    override fun toString(): String {
        return "IdAndState(id=" + workId + ", state=" + StateNames.nameOf(state) + ")"
    }
}
