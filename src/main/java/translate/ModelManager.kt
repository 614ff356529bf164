package translate

import app.multi.MultiPurposeHandler
import app.work.progress.IntentArgsHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import logging.EventLogger
import modelmanager.DownloadRequirements
import translateinternal.ModelStore
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

/** Downloads and deletes language models, which are files in the [ModelStore]. */
class ModelManager(@JvmField val logger: EventLogger, private val store: ModelStore, private val executor: Executor) {
    /**
     * The model server isn't rebuilt: the download writes the model file under a partial name
     * and moves it to the model's path once written.
     */
    fun download(model: LanguageModel, requirements: DownloadRequirements): Task<Any?> =
        Tasks.forResult<Any?>(null).continueWith(executor, MultiPurposeHandler(28, model, store)).continueWith(executor) {
            val part = store.index.lookup(model, true).location.resolve()
            part.writeText("translate model ${model.language}\n")
            if (!part.renameTo(it.result as File)) throw IOException("Cannot store model ${model.language}")
            null
        }

    /** Deletes the model file; the outcome is logged as a model-delete event. */
    fun delete(model: LanguageModel): Task<Any?> = Tasks.call<Any?>(executor) {
        if (!store.index.lookup(model, false).location.resolve().delete()) throw IOException("Cannot delete model ${model.language}")
        null
    }.addOnCompleteListener(IntentArgsHolder(this, 4))
}
