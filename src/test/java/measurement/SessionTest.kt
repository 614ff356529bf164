/*
 * Tests the session logic reached through IntentArgsHolder wrapping the host's session handler.
 * startSession sets the _sid user property and logs _s and _ssr with the stored referrer. A later
 * start within a minute only moves the last event time. With the host disabled, the pending flag
 * stays set. checkForeground starts a session only at foreground importance. isLoggable follows
 * the log level set for the host's tag.
 */
package measurement

import android.app.ActivityManager
import android.os.Bundle
import android.os.Process
import android.util.Log
import org.robolectric.RuntimeEnvironment
import app.work.progress.IntentArgsHolder
import config.SessionConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = MeasurementHost(context)
    private val holder = IntentArgsHolder(host.getSessionHandler(), 28)
    private val events = host.recorder.events
    /**
     * A time in milliseconds; the session id is in seconds, t / 1000 = 1_700_000_123.
     */
    private val t = 1_700_000_123_456L

    @Test
    fun startSessionBeginsOnceWithinTimeout() {
        // The referrer in these prefs is copied into _ffr on the _ssr event.
        context.getSharedPreferences("measurement", 0).edit().putString("referrer", "ref").apply()
        holder.startSession(t)
        val sid = host.recorder.userProperties["_sid"]!!
        assertEquals(listOf(t / 1000, "auto"), listOf(sid.value, sid.origin))
        assertEquals(listOf("_s", "_ssr"), events.map { it.name })
        assertEquals(t / 1000, (events[0].value as Bundle).getLong("_sid"))
        assertEquals("ref", (events[1].value as Bundle).getString("_ffr"))
        assertEquals(true, host.getSessionHandler().engagementStart > 0)
        // One minute later is still inside the session: no new events, but the last event time
        // moves up.
        holder.startSession(t + 60_000)
        assertEquals(2, events.size)
        assertEquals(t + 60_000, host.prefs.lastEventTime.getTime())
    }

    @Test
    fun disabledHostLeavesSessionPending() {
        host.enabled = false
        host.prefs.sessionPending.setFlag(true)
        holder.beginSession(t)
        assertEquals(true, host.prefs.sessionPending.isSet())
        // Nothing is logged and no user property is set while the host is disabled.
        assertEquals(0, events.size + host.recorder.userProperties.size)
    }

    @Test
    fun checkForegroundBeginsOnlyInForeground() {
        // 200 is IMPORTANCE_VISIBLE and 100 is IMPORTANCE_FOREGROUND. Visible only marks a session
        // as pending; foreground begins one and clears the flag.
        for (importance in listOf(200, 100)) {
            val info = ActivityManager.RunningAppProcessInfo("p", Process.myPid(), null).also { it.importance = importance }
            shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
            holder.checkForeground()
            assertEquals(importance == 200, host.prefs.sessionPending.isSet())
            assertEquals(importance == 100, events.size == 1)
        }
    }

    @Test
    fun isLoggableFollowsLogTag() {
        val h = IntentArgsHolder(object : SessionConfig {}, host)
        for (level in listOf(Log.INFO, Log.DEBUG)) {
            ShadowLog.setLoggable(host.log.getTag(), level)
            // Only DEBUG makes isLoggable true, so INFO on the tag is not enough.
            assertEquals(level == Log.DEBUG, h.isLoggable())
        }
    }
}
