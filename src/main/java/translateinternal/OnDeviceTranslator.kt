package translateinternal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.internal.TranslateJni
import mlcommon.CloseTracker
import mlcommon.InlineExecutor
import support.Helper
import translate.LanguageModel
import translate.ModelLoader
import translate.TextTranslator
import translate.TranslatorConfig
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Translates between one language pair with the on-device engine; engine calls run on [taskQueue]. */
class OnDeviceTranslator(
    config: TranslatorConfig,
    modelSource: ModelStore,
    jni: TranslateJni,
    @JvmField val eventHelper: Helper,
    executor: Executor,
    private val taskQueue: Executor
) : TextTranslator {
    /** The engine, until the translator is closed. */
    @JvmField val jniProvider = AtomicReference(jni)
    @JvmField var closeTracker: CloseTracker? = null
    private val loaders = listOf(config.source, config.target).map {
        ModelLoader(modelSource.index.lookup(LanguageModel(it), false).location.resolve(), executor)
    }

    /** Checks both models anew on each call, so a model downloaded after a failure is found. */
    val readyTask: Task<Any?>
        get() = loaders[0].load().onSuccessTask(InlineExecutor.INSTANCE) { loaders[1].load() }

    override fun translate(text: String?): Task<Any?> = Tasks.call<Any?>(taskQueue) { (jniProvider.get() as TranslateJni).translate(text) }

    fun close() {
        closeTracker!!.close()
    }
}
