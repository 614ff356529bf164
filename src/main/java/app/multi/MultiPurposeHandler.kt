/*
 * Carries several unrelated jobs in one class, chosen by an integer kind and two untyped slots,
 * primary and secondary, that each constructor fills with the objects one job needs. Each method
 * casts the slots to the types it expects, so a method called on an instance built for a different
 * job fails with ClassCastException. The jobs range from answering Flutter method-channel calls
 * (keyboard state, text actions, on-device translation and model management) to token refresh,
 * backend discovery, rollout parsing, trigger retry scheduling and motion-event lookup. Most slots
 * are set once at construction. getFactory fills secondary lazily, clear empties both, and acquire
 * in the companion builds a file-lock instance whose slots release later frees.
 */
package app.multi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.os.BaseBundle
import android.os.Bundle
import android.util.Log
import android.util.LongSparseArray
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View

import api.ApiClient
import availability.Availability
import binding.Connection
import binding.Registration
import callbacks.TranslateStep
import channel.CallHandler
import channel.ChannelEndpoint
import channel.DecodedMessageHandler
import channel.Decoder
import channel.DefaultMethodCodec
import channel.Invocation
import channel.MessageReceiver
import channel.ResultSink
import collection.SmallMap
import config.Settings
import configerrors.ConfigClientException
import configstore.ConfigCache
import configstore.ConfigPayload
import continuations.RefreshContinuation
import dart.DartChannelHost
import dart.ReplySink
import embedding.EventId
import embedding.KeyResponder
import embedding.KeyboardResponder
import errors.FeatureException
import extension.ExtensionConstructorLoader
import extractor.StreamExtractor
import fragment.FragmentNode
import fragment.FragmentRegistry
import gmscommon.BaseClient
import gmscommon.Checks
import handlers.ResultListener
import holder.HandlerSlot
import http.HeaderSet
import inject.InstanceFactory
import inject.ValueFactory
import listeners.TranslationListener
import lists.FrozenList
import lists.ItemSource
import metadata.EmbeddedEvent
import mlcommon.CleanupFactory
import mlcommon.CloseTracker
import mlcommon.InlineExecutor
import mlcommon.KitContext
import mlkitcommon.Attemptable
import mlkitcommon.CreateDetails
import mlkitcommon.ErrorCode
import mlkitcommon.EventName
import mlkitcommon.EventPayload
import mlkitcommon.InstallationManager
import mlkitcommon.InstallationState
import mlkitcommon.InstallationsClient
import mlkitcommon.JsonSyntaxError
import mlkitcommon.JsonText
import mlkitcommon.LanguagePair
import mlkitcommon.LanguagePairBuilder
import mlkitcommon.OperationTimer
import mlkitcommon.RefreshTask
import modelmanager.DownloadRequirements
import modelmanager.ModelManager
import parser.PayloadParser
import playlist.MediaPlaylist
import playlist.MultivariantPlaylist
import playlist.ParserFactory
import provider.ValueSource
import registrar.Registrar
import reply.ReplyCallback
import rollouts.AssignmentBuilder
import rollouts.RolloutSnapshot
import scheduling.Component
import scheduling.ComponentPair
import shared.Composite
import stacktrace.TrimmingStrategy
import strings.Strings
import support.Helper
import timing.Timestamps
import translate.LanguageModel
import translate.TextTranslator
import translate.TranslatorConfig
import translateinternal.ModelStore
import translateinternal.OnDeviceTranslator
import translateinternal.TranslatorFactory
import trim.Trimmer
import wrappers.CloseAction
import events.LogEvent

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.internal.ads.ov
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.internal.TranslateJni

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.PriorityQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException

class MultiPurposeHandler : Attemptable, OnCompleteListener<Any?>, Continuation<Any?, Any?>, ParserFactory,
    CallHandler, MessageReceiver, TrimmingStrategy, ValueFactory {
    /**
     * Selects the job this instance does; only onMethodCall branches on it, while every other
     * method relies on the slots alone holding the right types.
     */
    @JvmField
    val kind: Int
    /**
     * Untyped slot whose meaning depends on the constructor used; for example a SparseIntArray
     * cache for findOrCreate, a Context for getFactory, or the file channel for release.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Second untyped slot, paired with primary; for example the lock for release, the pending-id
     * queue for pop, or the lazily built backend map for getFactory.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Note the argument order: the second parameter goes to secondary and the third to primary,
     * the reverse of their order in the class.
     */
    constructor(kind: Int, secondaryValue: Any?, primaryValue: Any?) {
        this.kind = kind
        this.primary = primaryValue
        this.secondary = secondaryValue
    }

    /**
     * Builds the slot contents for a few kinds from scratch; any kind not listed gets the
     * LongSparseArray and PriorityQueue pair that pop reads.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Status cache read by findOrCreate: availability checker in secondary,
            // version-to-status map in primary.
            13 -> {
                this.secondary = Availability.INSTANCE
                this.primary = SparseIntArray()
            }
            12 -> {
                // 512 is only the starting capacity; the buffer grows when an encoded event is
                // larger.
                val buffer = ByteArrayOutputStream(512)
                this.primary = buffer
                // The stream writes into the buffer held in primary, so encode can reset that
                // buffer and read back exactly what the stream wrote.
                this.secondary = DataOutputStream(buffer)
            }
            22 -> {
                this.secondary = Composite(26)
                this.primary = HashMap<Any?, Any?>()
            }
            else -> {
                // Event map keyed by id plus a min-heap of pending ids, used together by pop to
                // drop stale events.
                this.primary = LongSparseArray<Any?>()
                this.secondary = PriorityQueue<Any?>()
            }
        }
    }

    /**
     * Leaves both slots null; the flag is not read.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * secondary starts null on purpose: getFactory treats null as "backend map not built yet" and
     * fills it on first use.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        this.primary = context
        this.secondary = null
    }

    /**
     * Used by acquire with kind 8, placing the file channel in primary and the lock in secondary,
     * the order release expects.
     */
    constructor(primaryValue: Any?, flag: Boolean, secondaryValue: Any?, kind: Int) {
        this.kind = kind
        this.primary = primaryValue
        this.secondary = secondaryValue
    }

    /**
     * The settings argument is not stored; only the string and registrar are kept.
     */
    constructor(string: String, registrar: Registrar, settings: Settings) {
        this.kind = 11
        this.secondary = string
        this.primary = registrar
    }

    constructor(executor: ThreadPoolExecutor) {
        this.kind = 6
        this.secondary = SmallMap(0)
        this.primary = executor
    }

    /**
     * onComplete later removes this completion source from the map inside the given Composite.
     */
    constructor(sources: Composite, source: TaskCompletionSource<*>) {
        this.kind = 5
        this.primary = source
        // Fails fast with NullPointerException before the null could be stored in secondary.
        Objects.requireNonNull(sources)
        this.secondary = sources
    }

    /**
     * Keeps a zeroed Pattern next to the CryptoInfo it belongs with.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) {
        this.kind = 1
        this.primary = cryptoInfo
        this.secondary = MediaCodec.CryptoInfo.Pattern(0, 0)
    }

    constructor(connection: Connection, slot: HandlerSlot) {
        this.kind = 18
        this.primary = connection
        this.secondary = slot
        // The slot receives a handler wrapping this instance during construction, before the
        // constructor returns.
        slot.handler = io.flutter.plugin.editing.a_2(this, 21)
    }

    /**
     * A copy-on-write list lets the dispatch methods iterate over a snapshot while entries are
     * added or removed elsewhere.
     */
    constructor(registry: FragmentRegistry) {
        this.kind = 17
        this.primary = registry
        this.secondary = CopyOnWriteArrayList<Any?>()
    }

    /**
     * The empty HashMap is what onMethodCall returns for keyboard-state queries until a helper
     * supplies a real state.
     */
    constructor(slot: HandlerSlot) {
        this.kind = 14
        this.secondary = slot
        this.primary = HashMap<Any?, Any?>()
    }

    constructor(strategies: Array<TrimmingStrategy>) {
        this.kind = 20
        this.primary = strategies
        // Fallback trimmer used by getTrimmedStackTrace when the strategies leave more than 1024
        // frames.
        this.secondary = Trimmer(3)
    }

    /**
     * secondary stays null for this kind; onMethodCall reads only the PackageManager.
     */
    constructor(messenger: DartChannelHost, packageManager: PackageManager) {
        this.kind = 15
        val handler = io.flutter.plugin.editing.a_2(this, 10)
        this.primary = packageManager
        // Registers the handler on the "flutter/processtext" channel, so text-action queries reach
        // onMethodCall with kind 15.
        ChannelEndpoint(messenger, "flutter/processtext", DefaultMethodCodec.INSTANCE, null).setHandler(handler)
    }

    constructor(source: ItemSource, c: IntArray) {
        this.kind = 24
        // Stores a frozen copy of the source, so later changes to the source do not reach this
        // instance.
        this.primary = FrozenList.copyOf(source)
        this.secondary = c
    }

    constructor(loader: ExtensionConstructorLoader) {
        this.kind = 25
        this.primary = loader
        // Flag set once the extension class is found missing, letting createExtractor skip further
        // loading attempts.
        this.secondary = AtomicBoolean(false)
    }

    /**
     * Leaves traces of 1024 frames or fewer untouched; longer traces go first through a strategy,
     * then through the Trimmer if still too long. Example: 1500 frames, strategy returns 1200, so
     * the Trimmer receives those 1200; if the strategy returns 900, those 900 are returned.
     */
    override fun getTrimmedStackTrace(stackTrace: Array<StackTraceElement?>): Array<StackTraceElement?> {
        if (stackTrace.size <= 1024) {
            return stackTrace
        }
        var elements = stackTrace
        // primary must hold at least one strategy; an empty array fails on index 0.
        val strategies = this.primary as Array<TrimmingStrategy>
        // only the first strategy is consulted, always on the original trace
        for (i in 0 until 1) {
            val strategy = strategies[i]
            if (elements.size <= 1024) {
                break
            }
            elements = strategy.getTrimmedStackTrace(stackTrace)
        }
        // Returns the strategy's result directly when it is within the limit, so the Trimmer runs
        // only on output still over 1024 frames.
        return if (elements.size <= 1024) {
            elements
        } else {
            (this.secondary as Trimmer).getTrimmedStackTrace(elements)
        }
    }

    /**
     * Exchanges the stored refresh token for a new auth token over REST and stores it with its
     * expiry in client.state; returns true only when the response parsed and the state was
     * replaced, false for a null or unusable response.
     */
    override fun attempt(): Boolean {
        val client = this.primary as InstallationsClient
        val timer = this.secondary as OperationTimer
        val errorSink = timer.errorSink
        val logger = client.logger
        val baseUrl = client.baseUrl
        val options = client.options
        // Fails with NullPointerException before any request if the client state has no
        // installation.
        val url = baseUrl + "/projects/PROJECT_NUMBER/installations/" + client.state.installation!!.id + "/authTokens:generate"
        // Headers are collected into a builder and frozen into a HeaderSet only after both are
        // added.
        val headerBuilder = com.facebook.f0_2()
        val authorization = "FIS_v2 " + client.state.refreshToken
        // Name and value are validated before each header is added, so a bad refresh token or API
        // key fails before the request is sent.
        HeaderSet.checkName("authorization")
        HeaderSet.checkValue(authorization, "authorization")
        headerBuilder.b("authorization", authorization)
        val apiKey = options.apiKey
        HeaderSet.checkName("x-goog-api-key")
        HeaderSet.checkValue(apiKey, "x-goog-api-key")
        headerBuilder.b("x-goog-api-key", apiKey)
        val headers = HeaderSet(headerBuilder)
        // Taken before the request, so the expiry is counted from the send time rather than from
        // when parsing finished.
        val currentTimeMillis = System.currentTimeMillis()
        val requestTimer = OperationTimer()
        requestTimer.start()
        // The outer timer records the client's errors, while the request timer measures this one
        // call and is logged as the token-generation event.
        val response = client.post(headers, url, "{installation:{sdkVersion:'o:a:mlkit:1.0.0'}}", timer, requestTimer)
        requestTimer.stop()
        // Remains false on every failure path, so callers see false unless the new state was
        // stored.
        var refreshed = false
        if (response != null) {
            try {
                // The label lets the malformed-JSON branch leave early and still reach the timed
                // log below without returning from attempt.
                run parse@{
                    val record = try {
                        // Unparseable text is recorded as a malformed result on both timers and
                        // leaves the state unchanged.
                        JsonText.parse(response).asRecord()
                    } catch (e: JsonSyntaxError) {
                        Log.e("MLKitFbInstsRestClient", "Error parsing JSON object returned from <" + url + ">:\n" + response, e)
                        val code = ErrorCode.RPC_RETURNED_MALFORMED_RESULT
                        requestTimer.recordError(code)
                        errorSink.record(code)
                        return@parse
                    }
                    try {
                        // Both fields must be present and textual; a missing or wrong-typed member
                        // lands in the RuntimeException handler below.
                        val token = record.member("token").asText()
                        val expiresIn = record.member("expiresIn").asText()
                        // Strips one trailing "s" and converts seconds to an absolute time;
                        // "3600s" becomes 3600 × 1000 = 3,600,000 ms after the request start. A
                        // non-numeric value throws NumberFormatException, which the filter below
                        // rethrows.
                        val expiry = expiresIn.replaceFirst(Regex("s$"), "").toLong() * 1000L + currentTimeMillis
                        Log.d("MLKitFbInstsRestClient", "refreshed auth token")
                        Log.d("MLKitFbInstsRestClient", "auth token expires in: " + expiresIn)
                        Log.d("MLKitFbInstsRestClient", "auth token expiry: $expiry")
                        val state = client.state
                        // Keeps the installation and refresh token and replaces only the auth
                        // token and its expiry.
                        client.state = InstallationState(state.installation, state.refreshToken, token, expiry)
                        refreshed = true
                    } catch (e: RuntimeException) {
                        // Only these three types count as an invalid result; any other runtime
                        // exception propagates after the timed log in the outer handler.
                        if (e !is IllegalStateException && e !is NullPointerException && e !is ClassCastException) {
                            throw e
                        }
                        val code = ErrorCode.RPC_RETURNED_INVALID_RESULT
                        requestTimer.recordError(code)
                        errorSink.record(code)
                        Log.e(
                            "MLKitFbInstsRestClient",
                            "Error traversing JSON object returned from <" + url + ">:\nraw json:\n" + response
                                    + "\nparsed json:\n" + record.toString(), e
                        )
                    }
                }
            } catch (e: Throwable) {
                // Logs the timed event before rethrowing, so the event is still logged on failure,
                // once per call.
                logger.logTimed(EventName.INSTALLATION_ID_FIS_GENERATE_AUTH_TOKEN, requestTimer)
                throw e
            }
        }
        // Reached on success, on a null response and on handled parse failures alike.
        logger.logTimed(EventName.INSTALLATION_ID_FIS_GENERATE_AUTH_TOKEN, requestTimer)
        return refreshed
    }

    /**
     * Builds an extractor through a reflectively loaded constructor; returns null when the
     * extension class is absent or the loader yields no constructor, and passes args straight to
     * that constructor.
     */
    fun createExtractor(vararg args: Any?): StreamExtractor? {
        // The flag doubles as the lock, so concurrent callers cannot both attempt the first load.
        val extensionMissing = this.secondary as AtomicBoolean
        val constructor: Constructor<*>?
        synchronized(extensionMissing) {
            // A missing class is remembered, so later calls return null without another lookup.
            if (!extensionMissing.get()) {
                try {
                    constructor = (this.primary as ExtensionConstructorLoader).loadConstructor()
                } catch (e: ClassNotFoundException) {
                    extensionMissing.set(true)
                    return null
                } catch (e: Exception) {
                    // Loader failures other than a missing class are wrapped and thrown rather
                    // than remembered, so the next call tries again.
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                return null
            }
        }
        if (constructor == null) return null
        try {
            // Runs outside the lock; a constructor failure or a result that is not a
            // StreamExtractor is rethrown as IllegalStateException.
            return constructor.newInstance(*args) as StreamExtractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    override fun onComplete(task: Task<Any?>) {
        val sources = (this.secondary as Composite).secondary as MutableMap<Any?, Any?>
        // Runs on success and failure alike, so the source stops being tracked as soon as its task
        // finishes.
        sources.remove(this.primary as TaskCompletionSource<*>)
    }

    /**
     * Kind 14 answers keyboard-state queries, kind 15 lists the text actions; every other kind
     * serves the translation method channel.
     */
    override fun onMethodCall(call: Invocation, result: ResultSink) {
        when (this.kind) {
            14 -> {
                // A null handler means no helper is available yet; the last map stored in primary
                // is returned, initially empty.
                val helper = (this.secondary as HandlerSlot).handler as Helper?
                if (helper == null) {
                    result.success(this.primary as Map<*, *>?)
                } else if (call.name != "getKeyboardState") {
                    result.notImplemented()
                } else {
                    try {
                        // The first responder must be a KeyboardResponder; the state is cached
                        // read-only in primary so later calls without a helper return this same
                        // snapshot.
                        this.primary = Collections.unmodifiableMap(((helper.payload as Array<KeyResponder>)[0] as KeyboardResponder).state)
                    } catch (e: IllegalStateException) {
                        // On failure primary keeps its previous map and the caller gets an error
                        // instead.
                        result.error("error", e.message, null)
                        return
                    }
                    result.success(this.primary as Map<*, *>?)
                }
            }
            15 -> {
                // Lists the activities that handle ACTION_PROCESS_TEXT, by class name and label.
                if (call.name != "ProcessText.queryTextActions") {
                    // Any other method name on this channel is reported as not implemented.
                    result.notImplemented()
                } else {
                    val packageManager = this.primary as PackageManager
                    // Flags 0 applies no extra filtering; only activities accepting plain text are
                    // listed.
                    val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    val actions = HashMap<String, String>()
                    for (info in packageManager.queryIntentActivities(intent, 0)) {
                        // Keyed by activity class name, so two results with the same class name
                        // keep only the last label.
                        actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
                    }
                    result.success(actions)
                }
            }
            else -> {
                // Translators live across calls, keyed by the caller's id, until a close call
                // removes them.
                val translators = this.primary as HashMap<String?, TextTranslator?>
                when (call.name) {
                    "nlp#startLanguageTranslator" -> {
                        val text = call.arg("text") as String?
                        val id = call.arg("id") as String?
                        var existing = translators[id]

                        // Source and target are read only when no translator exists for the id, so
                        // a later call with the same id but other languages reuses the first pair.
                        if (existing == null) {
                            val sourceLanguage = call.arg("source") as String?
                            val targetLanguage = call.arg("target") as String?
                            Checks.checkNotNull(sourceLanguage)
                            // Both languages must be present whenever a new translator has to be
                            // built.
                            Checks.checkNotNull(targetLanguage)
                            val config = TranslatorConfig(sourceLanguage, targetLanguage)
                            // All dependencies of the new translator come from the one factory
                            // obtained here.
                            val factory = KitContext.getInstance().get(TranslatorFactory::class.java) as TranslatorFactory
                            val loggerDeps = factory.loggerDeps
                            val pairBuilder = LanguagePairBuilder()
                            pairBuilder.source = sourceLanguage
                            pairBuilder.target = targetLanguage
                            val pair = LanguagePair(pairBuilder)
                            val transport = loggerDeps.transport
                            val logContext = loggerDeps.context
                            val eventHelper = Helper(transport, logContext, pair, 16)
                            // The native translator is obtained from a cache keyed by the source
                            // and target config.
                            val jni = factory.jniCache.get(config) as TranslateJni
                            val executor = factory.executors.provider.get() as Executor
                            val taskQueue = factory.taskQueue
                            val modelSource = factory.modelSource
                            val translator = OnDeviceTranslator(config, modelSource, jni, eventHelper, executor, taskQueue)
                            val cleanupFactory: CleanupFactory = factory.cleanupFactory
                            val installationHolder = factory.installationHolder
                            val closeAction = CloseAction(translator, 8)
                            val queue = cleanupFactory.queue
                            val timestamp = Timestamps.now()
                            // Registers the translator with the cleanup queue, pairing it with the
                            // close action and creation time.
                            translator.closeTracker = CloseTracker(translator, queue, closeAction, timestamp)
                            (translator.jniProvider.get() as TranslateJni).b.incrementAndGet()
                            val helper = translator.eventHelper
                            val details = CreateDetails()
                            val payload = EventPayload(details)
                            val event = LogEvent(1)
                            event.pair = helper.extra as LanguagePair
                            event.payload = payload
                            // Logs a create event tagged with the language pair before any
                            // translation runs.
                            helper.log(event, EventName.ON_DEVICE_TRANSLATOR_CREATE)
                            val manager = installationHolder.manager
                            val interval = InstallationManager.INTERVAL
                            val currentTimeMillis = System.currentTimeMillis()
                            val date = Date(currentTimeMillis)
                            val refreshTimer = OperationTimer()
                            refreshTimer.start()
                            val source = TaskCompletionSource<Any?>()
                            // Starts a background refresh on the manager's executor; the
                            // translation below does not wait for it.
                            val refresh = RefreshTask(manager, date, interval, refreshTimer, source)
                            val managerExecutor = manager.executor
                            managerExecutor.execute(refresh)
                            // Chains the follow-up step onto the refresh result on the same
                            // executor.
                            source.task.onSuccessTask(managerExecutor, RefreshContinuation(manager))
                            // The translator is stored only after setup, so an exception above
                            // leaves the map unchanged.
                            translators[id] = translator
                            existing = translator
                        }
                        val translator = existing as OnDeviceTranslator
                        val step = TranslateStep(translator, 21)
                        // Translation is queued behind readyTask and its step runs inline on the
                        // thread that completes that task.
                        val continueWithTask = translator.readyTask.continueWithTask(InlineExecutor.INSTANCE, step)
                        // The success listener sends the translation to the caller; the failure
                        // listener reports the error on the same result.
                        continueWithTask.addOnSuccessListener(TranslationListener(existing, text, result, 16))
                            .addOnFailureListener(ResultListener(result, 12))
                    }
                    "nlp#closeLanguageTranslator" -> {
                        val id = call.arg("id") as String?
                        val translator = translators[id]
                        // An unknown id is not an error; the call still succeeds with null.
                        if (translator != null) {
                            (translator as OnDeviceTranslator).close()
                            // Removed after close, so a new start with this id builds a fresh
                            // translator.
                            translators.remove(id)
                        }
                        result.success(null)
                    }
                    "nlp#manageLanguageModelModels" -> {
                        val model = LanguageModel(call.arg("model") as String?)
                        val models = this.secondary as Composite
                        val manager = models.primary as ModelManager
                        // A missing task argument fails this cast instead of reaching the
                        // not-implemented branch.
                        when (call.arg("task") as String) {
                            "download" -> {
                                // The wifi argument is required here; a missing value throws
                                // before any download check.
                                val requirements = DownloadRequirements((call.arg("wifi") as Boolean?)!!)
                                // A model already on the device is reported as success without
                                // starting a download.
                                if ((models.isDownloaded(model) as Boolean?)!!) {
                                    result.success("success")
                                } else {
                                    val task =
                                        if (manager.managers.containsKey(LanguageModel::class.java)) {
                                            manager.managerFor(LanguageModel::class.java).download(model, requirements)
                                        } else {
                                            val message = Strings.join(
                                                "Feature model '", LanguageModel::class.java.simpleName,
                                                "' doesn't have a corresponding modelmanager registered."
                                            )
                                            Tasks.forException<Any?>(FeatureException(message))
                                        }
                                    task.addOnSuccessListener(ResultListener(result, 7))
                                        .addOnFailureListener(ResultListener(result, 8))
                                }
                            }
                            "check" -> {
                                // A null download state is reported as an error with no message;
                                // true and false are sent as is.
                                val downloaded = models.isDownloaded(model) as Boolean?
                                if (downloaded != null) {
                                    result.success(downloaded)
                                } else {
                                    result.error("error", null, null)
                                }
                            }
                            "delete" -> {
                                // Deleting a model that is not downloaded succeeds immediately;
                                // unlike download, this path does not check the manager
                                // registration first.
                                if (!(models.isDownloaded(model) as Boolean?)!!) {
                                    result.success("success")
                                } else {
                                    manager.managerFor(LanguageModel::class.java).delete(model)
                                        .addOnSuccessListener(ResultListener(result, 9))
                                        .addOnFailureListener(ResultListener(result, 10))
                                }
                            }
                            else -> {
                                // Unknown task values get notImplemented rather than an error.
                                result.notImplemented()
                            }
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    override fun receive(byteBuffer: ByteBuffer, replySink: ReplySink) {
        val channelInfo = this.secondary as ov
        // Decodes the raw buffer with the channel's decoder and hands the message to the handler
        // with a reply callback bound to the sink.
        try {
            (this.primary as DecodedMessageHandler).handle((channelInfo.c as Decoder).decode(byteBuffer), ReplyCallback(17, this, replySink))
        } catch (e: RuntimeException) {
            Log.e("BasicMessageChannel#" + (channelInfo.b as String?), "Failed to handle message", e)
            // Replies null after a runtime exception in decoding or handling.
            replySink.send(null)
        }
    }

    /**
     * Each dispatch method below forwards one fragment lifecycle event to the parent registry's
     * dispatcher, if there is a parent, before looking at this registry's own listener list.
     */
    fun dispatchFragmentAttached(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        // A registry without a parent forwards nothing upward.
        if (parent != null) {
            // The parent always receives true for recursive, whatever value this call received.
            parent.parentManager().lifecycleDispatcher.dispatchFragmentAttached(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentPreCreated(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentPreCreated(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentCreated(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentCreated(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentActivityCreated(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentActivityCreated(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentDestroyed(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentDestroyed(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentDetached(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentDetached(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentPaused(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentPaused(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentPreAttached(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentPreAttached(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentResumed(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentResumed(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding as the other events, with the saved-state bundle passed through unchanged,
     * null included.
     */
    fun dispatchFragmentSaveInstanceState(f: FragmentNode, bundle: Bundle?, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentSaveInstanceState(f, bundle, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentStarted(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentStarted(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentStopped(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentStopped(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    /**
     * Same forwarding, carrying the created view along with the fragment.
     */
    fun dispatchFragmentViewCreated(f: FragmentNode, v: View, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentViewCreated(f, v, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    fun dispatchFragmentViewDestroyed(f: FragmentNode, recursive: Boolean) {
        val parent = (this.primary as FragmentRegistry).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchFragmentViewDestroyed(f, true)
        }
        val it = (this.secondary as CopyOnWriteArrayList<*>).iterator()
        if (it.hasNext()) {
            if (it.next() != null) throw ClassCastException()
            if (recursive) throw NullPointerException()
            throw NullPointerException()
        }
    }

    /**
     * Wraps whatever parser the primary factory builds together with the list in secondary;
     * createParser below does the same for the plain parser.
     */
    override fun createMediaParser(multivariant: MultivariantPlaylist, media: MediaPlaylist): PayloadParser {
        return Composite(19, (this.primary as ParserFactory).createMediaParser(multivariant, media), this.secondary as List<*>)
    }

    override fun createParser(): PayloadParser {
        return Composite(19, (this.primary as ParserFactory).createParser(), this.secondary as List<*>)
    }

    /**
     * Asks both factories on every call, so each call returns a new pair.
     */
    override fun get(): Any? {
        val first = (this.primary as ValueSource).get() as Component
        val second = (this.secondary as InstanceFactory).get() as Component
        return ComponentPair(first, second)
    }

    /**
     * Returns 0 without checks when the client does not need Play services; otherwise returns the
     * cached status for the client's minimum APK version, computing and caching it on a miss.
     */
    fun findOrCreate(context: Context, client: ApiClient): Int {
        Checks.checkNotNull(context)
        Checks.checkNotNull(client)
        val requiresGooglePlayServices = (client as BaseClient).requiresGooglePlayServices()
        var status = 0
        if (!requiresGooglePlayServices) {
            return 0
        }
        val minApkVersion = client.getMinApkVersion()
        val cache = this.primary as SparseIntArray
        // Reads under the lock; two threads that both miss may each compute a status, and the
        // later put wins.
        val cached = synchronized(cache) {
            cache.get(minApkVersion, -1)
        }
        if (cached != -1) {
            return cached
        }
        // Reuses 0 when any cached version above the required one already has status 0. Example:
        // cache {20:0}, minimum 15, gives 0 without a query; cache {20:2} queries the checker.
        synchronized(cache) {
            var index = 0
            while (true) {
                if (index >= cache.size()) {
                    status = -1
                    break
                }
                val version = cache.keyAt(index)
                if (version > minApkVersion && cache.get(version) == 0) {
                    break
                }
                index++
            }
            // status is -1 only when the scan found no such version, so the checker is consulted
            // only then.
            if (status == -1) {
                status = (this.secondary as Availability).getStatus(minApkVersion, context)
            }
            // Stores the result, 0 included, so later calls with this version skip both the scan
            // and the checker.
            cache.put(minApkVersion, status)
            return status
        }
    }

    override fun then(task: Task<Any?>): Any? {
        val store = this.primary as ModelStore
        val model = this.secondary as LanguageModel
        // Ignores the finished task's value and resolves where the stored model lives in the
        // store's index.
        return store.index.lookup(model, false).location.resolve()
    }

    fun release() {
        // Releases the lock before closing its channel; if release throws, close is skipped.
        try {
            (this.secondary as FileLock).release()
            (this.primary as FileChannel).close()
        } catch (e: IOException) {
            // Release errors are logged and swallowed, so callers never see them.
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Adds this URI's source and timestamp to the stored collection and saves the whole collection
     * as two parallel arrays in a Bundle preference.
     */
    fun storeUriSource() {
        val core = (this.secondary as TriggerRegistrar).core as AnalyticsCore
        val store = core.store
        // Checks the store component before reading or writing through it.
        AnalyticsCore.checkComponent(store)
        val array = store.uriSources()
        val uri = this.primary as TriggerUri
        // Putting an existing source replaces its timestamp rather than adding a second entry.
        array.put(uri.source, uri.timestamp)
        // Both arrays share the collection's index order, so sources[i] and timestamps[i] belong
        // together. Example: entries {1:100, 2:200} give [1, 2] and [100, 200].
        val sources = IntArray(array.size())
        val timestamps = LongArray(array.size())
        for (i in 0 until array.size()) {
            sources[i] = array.keyAt(i)
            timestamps[i] = array.valueAt(i) as Long
        }
        val bundle = Bundle()
        bundle.putIntArray("uriSources", sources)
        bundle.putLongArray("uriTimestamps", timestamps)
        // The whole collection is rewritten each time, not just the new entry.
        store.uriSourcesPref.set(bundle)
    }

    /**
     * Drops both references; later methods that cast the slots will fail.
     */
    fun clear() {
        this.primary = null
        this.secondary = null
    }

    /**
     * Serialises an event into the shared buffer: scheme, a zero byte, value, a zero byte, two
     * 8-byte big-endian longs, then the payload. Example: one-char scheme and value with a 3-byte
     * payload give 1+1+1+1+8+8+3 = 23 bytes. Calls must not overlap, since buffer and stream are
     * shared.
     */
    fun encode(event: EmbeddedEvent): ByteArray {
        val output = this.secondary as DataOutputStream
        val buffer = this.primary as ByteArrayOutputStream
        // Reset first so the returned bytes hold only this event, not the previous one.
        buffer.reset()
        try {
            // writeBytes keeps only the low byte of each character, so non-Latin text loses
            // information.
            output.writeBytes(event.scheme)
            output.writeByte(0)
            output.writeBytes(event.value)
            output.writeByte(0)
            output.writeLong(event.duration)
            output.writeLong(event.eventId)
            output.write(event.payload)
            output.flush()
            // Returns a copy, so later calls do not alter arrays already handed out.
            return buffer.toByteArray()
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Maps a backend name to a factory class listed in this app's service metadata and
     * instantiates it with its no-argument constructor; returns null for an unknown name or any
     * instantiation failure.
     */
    fun getFactory(name: String?): CctBackendFactory? {
        // The map is built once and cached in secondary, so even an empty map is reused and the
        // metadata is never read again.
        if (this.secondary == null) {
            val context = this.primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                // Any metadata failure ends with a null bundle, which yields an empty map below.
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // Without GET_META_DATA, metaData is not filled in.
                    val serviceInfo = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val map: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                map = Collections.EMPTY_MAP
            } else {
                val backends = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only string values under keys starting with "backend:" count; the
                    // eight-character prefix is cut off to form the class name.
                    if (value is String && key.startsWith("backend:")) {
                        // One key may list several comma-separated names. Example: "backend:Foo"
                        // with value "a, b" maps both a and b to Foo.
                        val names = value.split(",")
                        for (entry in names) {
                            val trimmed = entry.trim()
                            if (trimmed.isNotEmpty()) {
                                // A name listed under two keys keeps whichever key the loop
                                // reaches last.
                                backends[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                map = backends
            }
            this.secondary = map
        }
        // A null or unknown name returns null without touching reflection.
        val className = (this.secondary as Map<*, *>)[name] as String? ?: return null
        try {
            // Only subclasses of CctBackendFactory are accepted; the failures caught below are
            // logged and end in null.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        }
        return null
    }

    /**
     * Builds one assignment per rollout from its id, variant, first affected key and that key's
     * value; a JSON error in any rollout aborts the whole build with ConfigClientException.
     */
    @Throws(ConfigClientException::class)
    fun buildRolloutsState(payload: ConfigPayload): RolloutSnapshot {
        val rollouts = payload.rollouts
        val templateVersion = payload.templateVersion
        // A set, so equal assignments appear only once.
        val set = HashSet<Any?>()
        var i = 0
        while (i < rollouts.length()) {
            try {
                val jsonObject = rollouts.getJSONObject(i)
                val rolloutId = jsonObject.getString("rolloutId")
                val jsonArray = jsonObject.getJSONArray("affectedParameterKeys")
                // Extra keys are only logged; just index 0 is used.
                if (jsonArray.length() > 1) {
                    Log.w(
                        "FirebaseRemoteConfig",
                        String.format(
                            "Rollout has multiple affected parameter keys.Only the first key will be included in RolloutsState. rolloutId: %s, affectedParameterKeys: %s",
                            rolloutId, jsonArray
                        )
                    )
                }
                // An empty key list gives an empty key, not an exception.
                val parameterKey = jsonArray.optString(0, "")
                // The active config is looked up again for every rollout.
                val active = (this.primary as ConfigCache).getCurrent()
                var fallback: String? = null
                var value: String?
                if (active != null) {
                    // A key missing from the active config counts as null, which triggers the
                    // fallback below.
                    value = try {
                        active.configs.getString(parameterKey)
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    value = null
                }
                if (value == null) {
                    // Defaults are consulted only when the active config has no value.
                    val defaults = (this.secondary as ConfigCache).getCurrent()
                    if (defaults != null) {
                        try {
                            fallback = defaults.configs.getString(parameterKey)
                        } catch (e: JSONException) {
                            // missing default leaves the value empty
                        }
                    }
                    // With neither an active nor a default value the assignment gets an empty
                    // string.
                    value = fallback ?: ""
                }
                val builder = AssignmentBuilder()
                if (rolloutId == null) {
                    throw NullPointerException("Null rolloutId")
                }
                builder.rolloutId = rolloutId
                val variantId = jsonObject.getString("variantId")
                if (variantId == null) {
                    throw NullPointerException("Null variantId")
                }
                builder.variantId = variantId
                if (parameterKey == null) {
                    throw NullPointerException("Null parameterKey")
                }
                builder.parameterKey = parameterKey
                builder.parameterValue = value
                builder.templateVersion = templateVersion
                builder.setFlags = builder.setFlags or 1
                // Assignments are added as they are built, but the exception above discards the
                // partial set.
                set.add(builder.build())
                i++
            } catch (e: JSONException) {
                throw ConfigClientException("Exception parsing rollouts metadata to create RolloutsState.", e)
            }
        }
        return RolloutSnapshot(set)
    }

    /**
     * Classifies a trigger registration failure as retriable, back-off or drop, then requeues,
     * schedules a retry or records the URI as dropped.
     */
    fun onRegisterTriggerFailure(error: Throwable) {
        val uri = this.primary as TriggerUri
        val registrar = this.secondary as TriggerRegistrar
        // Runs before any registrar state is changed.
        registrar.checkOnWorker()
        // Cleared on every outcome below.
        registrar.registering = false
        val core = registrar.core as AnalyticsCore
        val config = core.config
        val logger = core.logger
        val classify = config.isEnabled(null, Flags.CLASSIFY_TRIGGER_ERRORS)
        // 1: retry soon, 2: retry with backoff, 3: drop
        var outcome = 2
        // Without the classification flag every error takes the back-off path.
        if (classify) {
            val message = error.message
            // Reset only when classifying; set again below for messages mentioning Background.
            registrar.backgroundRestricted = false
            if (message != null) {
                // IllegalStateException, a message containing "garbage collected", or a
                // ServiceUnavailableException counts as retriable; everything else is checked for
                // a drop.
                if (error !is IllegalStateException && !message.contains("garbage collected")
                    && error.javaClass.simpleName != "ServiceUnavailableException"
                ) {
                    // A SecurityException whose message does not end with READ_DEVICE_CONFIG is
                    // dropped; other errors keep the back-off value.
                    if (error is SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                        outcome = 3
                    }
                } else {
                    if (message.contains("Background")) {
                        registrar.backgroundRestricted = true
                    }
                    outcome = 1
                }
            }
        }
        // The decrement maps 1, 2, 3 to 0, 1, 2; zero falls to the retriable branch at the end.
        if (--outcome != 0) {
            if (outcome != 1) {
                AnalyticsCore.checkLogger(logger)
                logger.error.logArgs(
                    Logger.wrap(core.identity().appId()), error,
                    "registerTriggerAsync failed. Dropping URI. App ID, Throwable"
                )
                // A dropped URI is still recorded through storeUriSource, using this same
                // instance's URI and registrar.
                storeUriSource()
                registrar.retryDelaySeconds = 1
                // The delay resets and the next pending registration starts at once.
                registrar.registerNext()
                return
            }
            // Requeued before deciding whether to schedule, so the URI waits either way.
            registrar.pendingUris().add(uri)
            // Once the delay passes the configured maximum it resets to 1 and no retry is
            // scheduled now.
            if (registrar.retryDelaySeconds > (Flags.MAX_RETRY_DELAY.get(null) as Int)) {
                registrar.retryDelaySeconds = 1
                AnalyticsCore.checkLogger(logger)
                logger.warn.logArgs(
                    Logger.wrap(core.identity().appId()), Logger.wrap(error.toString()),
                    "registerTriggerAsync failed. May try later. App ID, throwable"
                )
                return
            }
            AnalyticsCore.checkLogger(logger)
            logger.warn.log(
                "registerTriggerAsync failed. App ID, delay in seconds, throwable",
                Logger.wrap(core.identity().appId()),
                Logger.wrap(registrar.retryDelaySeconds.toString()), Logger.wrap(error.toString())
            )
            val delay = registrar.retryDelaySeconds
            // The retry task is created once and reused for later failures.
            if (registrar.retryTask == null) {
                registrar.retryTask = RetryTask(registrar, core, 1)
            }
            registrar.retryTask!!.schedule(delay * 1000L)
            val current = registrar.retryDelaySeconds
            // Doubling gives 1, 2, 4, 8 seconds and so on until the maximum check above resets it.
            registrar.retryDelaySeconds = current + current
            return
        }
        AnalyticsCore.checkLogger(logger)
        logger.warn.logArgs(
            Logger.wrap(core.identity().appId()), Logger.wrap(error.toString()),
            "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable"
        )
        // Retriable errors reset the back-off and requeue the URI without scheduling a retry.
        registrar.retryDelaySeconds = 1
        registrar.pendingUris().add(uri)
    }

    /**
     * Returns and removes the event for the given id, discarding all events with smaller ids
     * first; returns null when no event exists for the id.
     */
    fun pop(eventId: EventId): MotionEvent? {
        val id = eventId.value
        val events = this.primary as LongSparseArray<MotionEvent>
        val pending = this.secondary as PriorityQueue<Long>
        // discard events older than the requested one
        while (!pending.isEmpty() && pending.peek() < id) {
            // Removes the id from the heap and its event from the map together, keeping both in
            // step. Example: pending {3, 5, 9} and id 5 drop event 3 and leave {5, 9}.
            events.remove(pending.poll())
        }
        // The id is removed from the heap only when it is now at the head; with pending {3, 5}, id
        // 4 discards 3 and leaves 5.
        if (!pending.isEmpty() && pending.peek() == id) {
            pending.poll()
        }
        // Read even when the id was not pending, so an event stored without a queue entry is still
        // returned.
        val event = events.get(id)
        events.remove(id)
        return event
    }

    companion object {
        @JvmField
        var instance: MultiPurposeHandler? = null

        @JvmField
        var registration: Registration? = null

        /**
         * Takes an exclusive file lock on "generatefid.lock" under the app's files directory;
         * FileChannel.lock blocks until it is free. Returns a kind 8 instance for release, or null
         * on failure.
         */
        @JvmStatic
        fun acquire(context: Context): MultiPurposeHandler? {
            var channel: FileChannel? = null
            var lock: FileLock? = null
            // The try is an expression: success returns directly, so only a caught failure reaches
            // this variable.
            val failure: Throwable = try {
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                // OverlappingFileLockException is thrown when this process already holds a lock on
                // the file; it is handled like I/O errors.
                lock = channel.lock()
                return MultiPurposeHandler(channel, false, lock, 8)
            } catch (e: IOException) {
                e
            } catch (e: Error) {
                e
            } catch (e: OverlappingFileLockException) {
                e
            }
            // Failures are logged, not thrown, so callers must handle null and carry on without
            // the lock.
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", failure)
            // Releases whatever was acquired before the failure, ignoring errors during cleanup.
            if (lock != null) {
                try {
                    lock.release()
                } catch (e: IOException) {
                    // best-effort cleanup
                }
            }
            if (channel != null) {
                try {
                    channel.close()
                } catch (e: IOException) {
                    // best-effort cleanup
                }
            }
            return null
        }
    }
}
