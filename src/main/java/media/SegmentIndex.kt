/*
 * Declares long-valued queries on a segment index; getPeer is the only one that can return null.
 */
package media

import manifest.UriRange

interface SegmentIndex {
    fun getTimestamp(): Long

    fun computeDelta(j: Long, j2: Long): Long

    fun getDuration(j: Long): Long

    fun clampValue(j: Long, j2: Long): Long

    fun getOffset(j: Long, j2: Long): Long

    fun getNextAvailableTime(j: Long, j2: Long): Long

    fun getPeer(j: Long): UriRange?

    fun getElapsed(j: Long, j2: Long): Long

    fun getRemaining(j: Long): Long
}
