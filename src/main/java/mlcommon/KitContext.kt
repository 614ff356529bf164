package mlcommon

import android.content.Context
import app.work.progress.IntentArgsHolder
import logging.EventLogger
import runtime.BackgroundExecutor
import translate.LanguageModel
import translateinternal.ModelStore
import translateinternal.TranslatorFactory
import java.util.concurrent.Executor

/** Holds the translation components, made from the app context given once to [init]. */
class KitContext private constructor(private val components: Map<Class<*>, Any>) {
    fun get(type: Class<*>): Any? = components[type]

    companion object {
        @Volatile
        private var instance: KitContext? = null

        @JvmStatic
        fun getInstance(): KitContext = instance ?: throw IllegalStateException("Call KitContext.init(context) first")

        @JvmStatic
        fun init(context: Context) {
            val app = context.applicationContext
            // The ML logger is the one IntentArgsHolder(context) holds.
            val logger = IntentArgsHolder(app).delegate as EventLogger
            val store = ModelStore(app)
            val languageModels = translate.ModelManager(logger, store, BackgroundExecutor.INSTANCE)
            instance = KitContext(mapOf(
                ModelStore::class.java to store,
                modelmanager.ModelManager::class.java to modelmanager.ModelManager(mapOf(LanguageModel::class.java to languageModels)),
                TranslatorFactory::class.java to TranslatorFactory(app, logger, store)
            ))
        }
    }
}

/** Runs each task at once on the calling thread. */
enum class InlineExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}
