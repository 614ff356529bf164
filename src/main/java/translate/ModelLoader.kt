package translate

import android.util.Log
import app.work.progress.IntentArgsHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import logging.DownloadStatus
import java.io.File
import java.util.concurrent.Executor

/** Makes sure one model is downloaded before a translator uses it. */
class ModelLoader(@JvmField val modelFile: File, private val executor: Executor) {
    @JvmField val backoff = Backoff()
    @JvmField var pending: Task<Any?>? = null

    /**
     * Checks the model's download; a check under way is shared. A model counts as downloaded when
     * its file is in the store (the model server isn't rebuilt).
     */
    @Synchronized
    fun load(): Task<Any?> {
        pending?.let { return it }
        val status = TaskCompletionSource<Any?>()
        return status.task.continueWith(executor, IntentArgsHolder(this, 5)).also {
            pending = it
            status.setResult(DownloadStatus(modelFile.exists()))
        }
    }

    /** The retry delay in seconds, grown on each failed download. */
    class Backoff {
        @JvmField var delay = 0.0
    }

    class DebugLog {
        fun debug(tag: String, message: String) {
            Log.d(tag, message)
        }
    }

    companion object {
        @JvmField val LOG = DebugLog()
    }
}
