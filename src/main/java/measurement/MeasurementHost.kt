package measurement

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import app.multi.Flags
import app.multi.Logger
import org.json.JSONObject

/**
 * The analytics host (app.multi names it AnalyticsCore): its prefs, log, recorder and flags, with
 * one worker thread (the main looper) that its components run on.
 */
class MeasurementHost(private val context: Context) {
    @JvmField val prefs = HostPrefs(context)
    @JvmField val log = Logger("Measurement")
    @JvmField val recorder = Recorder()
    @JvmField val config = Flags()
    @JvmField val worker = Handler(Looper.getMainLooper())
    @JvmField var enabled = true
    private val tracker = SessionTracker(this)

    val store get() = prefs
    val logger get() = log

    fun isEnabled() = enabled

    fun getSessionHandler() = tracker

    fun identity() = Identity(context.packageName)

    fun checkOnWorker() = check(Looper.myLooper() == worker.looper) { "Not on the worker thread" }

    companion object {
        @JvmStatic fun ensurePrefs(c: Any?) { checkNotNull(c) { "Component not created" } }
        @JvmStatic fun ensureLog(c: Any?) = ensurePrefs(c)
        @JvmStatic fun ensureRecorder(c: Any?) = ensurePrefs(c)
        @JvmStatic fun checkComponent(c: Any?) = ensurePrefs(c)
        @JvmStatic fun checkLogger(c: Any?) = ensurePrefs(c)
    }
}

class Identity(private val id: String) {
    fun appId() = id
}

/** The host's state, kept in the app's SharedPreferences. */
class HostPrefs(context: Context) {
    private val sp = context.getSharedPreferences("measurement", Context.MODE_PRIVATE)
    @JvmField val sessionPending = Pref(sp, "session_pending")
    @JvmField val lastEventTime = Pref(sp, "last_event_time")
    @JvmField val sessionId = Pref(sp, "session_id")
    @JvmField val referrer = Pref(sp, "referrer")
    @JvmField val uriSourcesPref = Pref(sp, "uri_sources")

    // A new session is due when no event came within the timeout.
    fun shouldStartSession(time: Long) = time - lastEventTime.getTime() > SESSION_TIMEOUT_MS

    /** The trigger URI sources and their times, as storeUriSource last saved them. */
    fun uriSources(): SparseArray<Any?> {
        val o = JSONObject(uriSourcesPref.getText() ?: "{}")
        val sources = o.optJSONArray("uriSources")
        val times = o.optJSONArray("uriTimestamps")
        val array = SparseArray<Any?>()
        for (i in 0 until (sources?.length() ?: 0)) array.put(sources!!.getInt(i), times!!.getLong(i))
        return array
    }

    companion object {
        const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}

class Pref(private val sp: SharedPreferences, private val key: String) {
    fun setFlag(value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun isSet() = sp.getBoolean(key, false)
    fun setTime(time: Long) = sp.edit().putLong(key, time).apply()
    fun getTime() = sp.getLong(key, 0L)
    fun getText(): String? = sp.getString(key, null)

    // A Bundle is kept as JSON; arrays become JSON arrays.
    @Suppress("DEPRECATION")
    fun set(bundle: Bundle) {
        val o = JSONObject()
        for (k in bundle.keySet()) o.put(k, JSONObject.wrap(bundle.get(k)))
        sp.edit().putString(key, o.toString()).apply()
    }
}

class Recorded(@JvmField val time: Long, @JvmField val value: Any?, @JvmField val origin: String, @JvmField val name: String)

/** Keeps the user properties and events it is given. */
class Recorder {
    @JvmField val userProperties = HashMap<String, Recorded>()
    @JvmField val events = ArrayList<Recorded>()

    fun setUserProperty(time: Long, value: Any?, origin: String, name: String) {
        userProperties[name] = Recorded(time, value, origin, name)
    }

    fun logEvent(time: Long, params: Bundle, origin: String, name: String) {
        events.add(Recorded(time, params, origin, name))
    }
}
