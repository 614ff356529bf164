package measurement

import android.os.SystemClock

/** The host's session handler: it works on the host's worker and times the session's engagement. */
class SessionTracker(@JvmField val host: Any?) {
    @JvmField var engagementStart = 0L

    fun ensureOnThread() = (host as MeasurementHost).checkOnWorker()

    fun ensureActive() = MeasurementHost.ensurePrefs(host)

    fun reset() {
        engagementStart = SystemClock.elapsedRealtime()
    }
}
