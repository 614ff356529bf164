/*
 * Tests the translation handler's method calls: starting a translator per id, closing it and
 * managing language models. Each answer is collected through a ResultSink. Some answers arrive
 * later, so call() idles the main looper until one comes. Translator creation and model deletion
 * are logged under MLKitEventLogger, and the tests wait on the executors involved before reading
 * the log. The handler's primary holds translators by id, and its secondary holds the model
 * manager replaced in one test.
 */
package translateinternal

import android.os.Looper
import app.multi.MultiPurposeHandler
import channel.ChannelEndpoint
import channel.DefaultMethodCodec
import channel.Invocation
import channel.ResultSink
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.internal.TranslateJni
import engine.MessengerImpl
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import mlcommon.KitContext
import modelmanager.ModelManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import runtime.BackgroundExecutor
import shared.Composite
import translate.LanguageModel

@RunWith(RobolectricTestRunner::class)
class TranslationChannelTest {
    /**
     * KitContext must be set up before the factory lookup on the next line, and property
     * initializers run in this order.
     */
    private val app = RuntimeEnvironment.getApplication().also { KitContext.init(it) }
    private val factory = KitContext.getInstance().get(TranslatorFactory::class.java) as TranslatorFactory
    private val handler = MultiPurposeHandler(22)

    /** Calls the channel with a ResultSink that records its answer, and waits for the answer. */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        val got = ArrayList<Any?>()
        handler.onMethodCall(Invocation(method, mapOf(*args)), object : ResultSink {
            override fun success(result: Any?) { got += result }
            override fun error(code: String, message: String?, details: Any?) { got += "$code: $message" }
            override fun notImplemented() { got += "notImplemented" }
        })
        // Idles the main looper and sleeps 10 ms up to 1000 times, about 10 s. single() then fails
        // if no answer or more than one arrived.
        repeat(1000) { if (got.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        return got.single()
    }

    private fun start(id: String, vararg args: Pair<String, Any?>) = call("nlp#startLanguageTranslator", "id" to id, "text" to "hi", *args)
    private fun manage(model: String, task: String) = call("nlp#manageLanguageModelModels", "model" to model, "task" to task, "wifi" to false)
    /**
     * Returns once a task posted now has run, so tasks queued before it on that executor in order
     * are done.
     */
    private fun drain(e: Executor) = CountDownLatch(1).also { l -> e.execute { l.countDown() } }.await()
    private fun logged(type: String) = ShadowLog.getLogsForTag("MLKitEventLogger").filter { type in it.msg }.map { it.msg }

    @Test
    fun startWaitsForModelsThenTranslatesAndReuses() {
        // Neither model is downloaded yet, so the start fails.
        assertEquals("error: Model not downloaded.", start("a", "source" to "en", "target" to "de"))
        manage("en", "download")
        manage("de", "download")
        // The same id reuses the translator: the new languages are ignored.
        assertEquals("[en>de] hi", start("a", "source" to "fr", "target" to "es"))
        // Through the method channel, a start without a source is answered with an error.
        val messenger = MessengerImpl()
        ChannelEndpoint(messenger, "nlp", DefaultMethodCodec.INSTANCE, null).setHandler(handler)
        var answer: Any? = null
        messenger.send("nlp", DefaultMethodCodec.INSTANCE.encodeMethodCall(Invocation("nlp#startLanguageTranslator", mapOf("id" to "b", "target" to "de")))) { answer = DefaultMethodCodec.INSTANCE.decode(it) }
        // The first list element of the decoded reply is the error code.
        assertEquals("error", (answer as List<*>)[0])
        drain(BackgroundExecutor.INSTANCE)
        // Only one translator was created, although id "a" was started twice and "b" was tried.
        assertEquals(1, logged("ON_DEVICE_TRANSLATOR_CREATE").size)
        assertTrue(logged("ON_DEVICE_TRANSLATOR_CREATE")[0].contains("LanguagePair(source=en, target=de)"))
    }

    @Test
    fun closeReleasesAndForgets() {
        start("a", "source" to "en", "target" to "de")
        // primary maps each id to its open translator.
        val translator = handler.primary.let { it as Map<*, *> }["a"] as OnDeviceTranslator
        val jni = translator.jniProvider.get() as TranslateJni
        assertEquals(1, jni.b.get())
        assertNull(call("nlp#closeLanguageTranslator", "id" to "a"))
        // Closing an id that was never started still answers null rather than an error.
        assertNull(call("nlp#closeLanguageTranslator", "id" to "unknown"))
        // The release runs on the factory's task queue, so the check below waits for it.
        drain(factory.taskQueue)
        assertEquals(0, jni.b.get())
        assertFalse((handler.primary as Map<*, *>).containsKey("a"))
    }

    @Test
    fun manageChecksDownloadsDeletesAndLogsTheDelete() {
        assertEquals(false, manage("de", "check"))
        assertEquals("success", manage("de", "download"))
        assertEquals(true, manage("de", "check"))
        assertEquals("success", manage("de", "delete"))
        assertEquals(false, manage("de", "check"))
        // An unknown task answers notImplemented.
        assertEquals("notImplemented", manage("de", "update"))
        drain(BackgroundExecutor.INSTANCE)
        val id = factory.loggerDeps.transport.idTask.result
        // Only the delete is logged under this type, with the transport's installation id.
        assertTrue(logged("REMOTE_MODEL_DELETE_ON_DEVICE").single().let { "installation=$id" in it && "BASE_TRANSLATE, succeeded=true" in it })
    }

    @Test
    fun downloadWithoutManagerAnswersTheFeatureError() {
        (handler.secondary as Composite).primary = ModelManager(emptyMap())
        assertEquals("error: Feature model 'LanguageModel' doesn't have a corresponding modelmanager registered.", manage("de", "download"))
    }

    @Test
    fun modelPathIsInTheAppStorage() {
        // The continuation ignores the task's null result and answers the model's file path in app
        // storage.
        val path = MultiPurposeHandler(28, LanguageModel("de"), factory.modelSource).then(Tasks.forResult(null))
        assertEquals(File(app.filesDir, "translate_models/de"), path)
    }
}
