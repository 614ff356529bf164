/*
 * Gives milliseconds since boot, counting sleep and unaffected by wall-clock changes.
 */
package timing

import android.os.SystemClock

object Timestamps {
    fun now(): Long = SystemClock.elapsedRealtime()
}
