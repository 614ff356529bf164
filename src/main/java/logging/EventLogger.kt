/*
 * Resolves an installation id for each event and hands the record to an EventTask on the
 * background executor. log writes the final line under the tag MLKitEventLogger.
 */
package logging

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import common.InstallIds
import runtime.BackgroundExecutor
import runtime.ContextHelper
import support.EventTask

/**
 * Logs events to the Android log, one line each; no upload service is rebuilt.
 */
class EventLogger(context: Context, helper: ContextHelper, ids: InstallationIdProvider, @JvmField val installationKey: String) {
    @JvmField
    val idTask: Task<String> = ids.id

    fun log(record: Any?, type: EventType, installationId: String) {
        Log.i("MLKitEventLogger", "$type installation=$installationId $record")
    }

    fun logTimed(type: EventType, record: Any?) {
        // This line does not wait on an unfinished id task; it falls back to a UUID derived from
        // the key, which stays the same across calls.
        val id = if (idTask.isSuccessful) idTask.result else InstallIds.DEFAULT.lookup(installationKey)
        BackgroundExecutor.INSTANCE.execute(EventTask(this, record, type, id, 1, false))
    }
}

typealias ValueProvider = inject.ValueSupplier<Any?>
