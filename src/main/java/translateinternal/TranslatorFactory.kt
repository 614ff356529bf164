package translateinternal

import android.content.Context
import android.util.LruCache
import com.google.mlkit.nl.translate.internal.TranslateJni
import inject.ValueSupplier
import logging.EventLogger
import mlcommon.CleanupFactory
import mlkitcommon.InstallationManager
import translate.TranslatorConfig
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** What an OnDeviceTranslator is built from. */
class TranslatorFactory(context: Context, logger: EventLogger, @JvmField val modelSource: ModelStore) {
    @JvmField val loggerDeps = LoggerDeps(logger, context)
    /** One engine per language pair, shared by its translators. */
    @JvmField val jniCache: LruCache<TranslatorConfig, TranslateJni> = object : LruCache<TranslatorConfig, TranslateJni>(8) {
        override fun create(key: TranslatorConfig) = TranslateJni(key.source, key.target)
    }
    /**
     * Translators run on their own thread, one call at a time, clear of the background thread
     * where the installation refresh and the logging run.
     */
    @JvmField val taskQueue: Executor = Executors.newSingleThreadExecutor { Thread(it, "translate").apply { isDaemon = true } }
    @JvmField val executors = ExecutorSource(object : ValueSupplier<Any?> {
        override fun get(): Any? = taskQueue
    })
    @JvmField val cleanupFactory = CleanupFactory(taskQueue)
    @JvmField val installationHolder = InstallationHolder(context, logger)

    class LoggerDeps(@JvmField val transport: EventLogger, @JvmField val context: Context)

    class ExecutorSource(@JvmField val provider: ValueSupplier<Any?>)

    class InstallationHolder(context: Context, logger: EventLogger) {
        @JvmField val manager = InstallationManager(context, logger)
    }
}
