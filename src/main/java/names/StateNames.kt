package names

import androidx.work.WorkInfo
import enums.EnumValues

object StateNames {
    /** The name of a work state stored as an int (see EnumValues); "null" for 0. */
    fun nameOf(state: Int): String = WorkInfo.State.values().getOrNull(EnumValues.ordinal(state)).toString()
}
