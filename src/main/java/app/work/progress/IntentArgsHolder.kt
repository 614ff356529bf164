/*
 * Wraps one delegate chosen by role, recorded in kind, and implements many interfaces by casting
 * that delegate to the type each method needs, so a method only works on an instance built with a
 * matching delegate and otherwise fails with ClassCastException. Dedicated constructors build some
 * delegates, such as a flag set from launch Intent extras, a consent source map, a
 * MutableStateFlow of load states or an event logger, while the (delegate, kind) constructor takes
 * any other object, such as a session tracker or WebView provider factory. Some methods chain:
 * startUpWebView wraps its config in a new holder, and both session entry points can end in
 * beginSession.
 */
package app.work.progress

import adapters.CallbackAdapter

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import androidx.work.impl.WorkDatabase_Impl

import callbacks.Callback

import com.facebook.ads.AdView
import com.facebook.ads.internal.api.AdViewParentApi
import com.facebook.w_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import common.AttributeSupplier
import common.InstallIds

import config.SessionConfig

import engine.MessengerImpl

import enums.EnumValues

import errors.ModelException

import events.EventBuilder

import inject.ValueSupplier

import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.nio.file.attribute.FileAttribute
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

import logging.DownloadStatus
import logging.EventLogger
import logging.EventTiming
import logging.EventType
import logging.ImmutableArrayList
import logging.InstallationIdProvider
import logging.InstallationOptions
import logging.ModelEvent
import logging.ModelType
import logging.TimingDetails
import logging.TimingEvent
import logging.ValueProvider

import manifest.UriRange

import measurement.ConsentSource
import measurement.ConsentType
import measurement.MeasurementHost
import measurement.SessionTracker

import media.SegmentIndex

import messaging.MessageHandler
import messaging.Messenger
import messaging.QueueOptions
import messaging.Reply

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONException

import queue.WorkQueue

import runtime.BackgroundExecutor
import runtime.ContextHelper

import startup.StartUpCallback
import startup.StartUpConfig

import state.InitialState
import state.LoadState
import state.RankedState
import state.ReplaceableState
import state.TerminalState

import support.EventTask
import support.PeerFactory
import support.PortHolder

import translate.ModelLoader
import translate.ModelManager

import web.Message
import web.MessageListener

import webkit.Features
import webkit.ProviderAdapter
import webkit.ReplyProxy

/**
 * Multi-purpose holder: [kind] selects the role and [delegate] is the object it wraps.
 */
open class IntentArgsHolder private constructor(@JvmField val kind: Int, @JvmField var delegate: Any?) :
    SegmentIndex, ValueProvider, Messenger, AdViewParentApi, AttributeSupplier, Callback,
    WebMessageListenerBoundaryInterface, ProviderAdapter, WebViewStartUpConfigBoundaryInterface,
    OnCompleteListener<Any?>, Continuation<Any?, Any?> {

    companion object {
        /**
         * Translates launch Intent extras into engine command-line flags: each boolean extra set
         * to true adds its --name flag, and extras that are absent or false add nothing.
         */
        @JvmStatic
        fun fromIntent(intent: Intent): IntentArgsHolder {
            val list = ArrayList<String>()
            if (intent.getBooleanExtra("trace-startup", false)) {
                list.add("--trace-startup")
            }
            if (intent.getBooleanExtra("start-paused", false)) {
                list.add("--start-paused")
            }
            // Only a positive port is passed on; the default 0, or a negative value, adds no flag.
            val port = intent.getIntExtra("vm-service-port", 0)
            if (port > 0) {
                list.add("--vm-service-port=$port")
            }
            if (intent.getBooleanExtra("disable-service-auth-codes", false)) {
                list.add("--disable-service-auth-codes")
            }
            if (intent.getBooleanExtra("endless-trace-buffer", false)) {
                list.add("--endless-trace-buffer")
            }
            if (intent.getBooleanExtra("use-test-fonts", false)) {
                list.add("--use-test-fonts")
            }
            if (intent.getBooleanExtra("enable-dart-profiling", false)) {
                list.add("--enable-dart-profiling")
            }
            if (intent.getBooleanExtra("profile-startup", false)) {
                list.add("--profile-startup")
            }
            if (intent.getBooleanExtra("enable-software-rendering", false)) {
                list.add("--enable-software-rendering")
            }
            if (intent.getBooleanExtra("skia-deterministic-rendering", false)) {
                list.add("--skia-deterministic-rendering")
            }
            if (intent.getBooleanExtra("trace-skia", false)) {
                list.add("--trace-skia")
            }
            // The allowlist is copied verbatim after the equals sign, e.g. an extra of "a,b" gives
            // --trace-skia-allowlist=a,b; a missing or non-string extra adds nothing.
            val allowlist = intent.getStringExtra("trace-skia-allowlist")
            if (allowlist != null) {
                list.add("--trace-skia-allowlist=$allowlist")
            }
            if (intent.getBooleanExtra("trace-systrace", false)) {
                list.add("--trace-systrace")
            }
            // Presence alone decides here, unlike the boolean extras above; the string value is
            // appended after the equals sign.
            if (intent.hasExtra("trace-to-file")) {
                list.add("--trace-to-file=" + intent.getStringExtra("trace-to-file"))
            }
            // Any value, even false, adds the flag, since only hasExtra is checked.
            if (intent.hasExtra("profile-microtasks")) {
                list.add("--profile-microtasks")
            }
            // Impeller is three-way: an absent extra sends nothing, while a present one always
            // sends an explicit =true or =false.
            if (intent.hasExtra("enable-impeller")) {
                if (intent.getBooleanExtra("enable-impeller", false)) {
                    list.add("--enable-impeller=true")
                } else {
                    list.add("--enable-impeller=false")
                }
            }
            if (intent.getBooleanExtra("enable-vulkan-validation", false)) {
                list.add("--enable-vulkan-validation")
            }
            if (intent.getBooleanExtra("dump-skp-on-shader-compilation", false)) {
                list.add("--dump-skp-on-shader-compilation")
            }
            if (intent.getBooleanExtra("cache-sksl", false)) {
                list.add("--cache-sksl")
            }
            if (intent.getBooleanExtra("purge-persistent-cache", false)) {
                list.add("--purge-persistent-cache")
            }
            if (intent.getBooleanExtra("verbose-logging", false)) {
                list.add("--verbose-logging")
            }
            if (intent.hasExtra("dart-flags")) {
                list.add("--dart-flags=" + intent.getStringExtra("dart-flags"))
            }
            // The list goes into a HashSet, so flag order is not kept; the boolean constructor
            // leaves delegate null, and apply then installs the set that toStringArray reads.
            return IntentArgsHolder(7, false).apply { this.delegate = HashSet(list) }
        }
    }

    /**
     * The flag argument is ignored; delegate starts as null and must be set before any method
     * casts it.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    /**
     * Kind 26 starts with an empty consent map for putSource, putSourceForLevel and toString;
     * every other kind starts with a MutableStateFlow at InitialState for getCurrentState and
     * setState.
     */
    constructor(kind: Int) : this(kind, if (kind == 26) EnumMap<ConsentType, ConsentSource>(ConsentType::class.java) else MutableStateFlow(InitialState.INSTANCE))

    constructor(delegate: Any?, kind: Int) : this(kind, delegate)

    /**
     * Kind 3: logTraceEvent casts this EventLogger, which gets the "shared-installation-id" name
     * both for its installation id provider and for itself.
     */
    constructor(context: Context) : this(3, EventLogger(context, ContextHelper(context), InstallationIdProvider(context, InstallationOptions.forName("shared-installation-id").build()), "shared-installation-id"))

    /**
     * Kind 28 keeps the MeasurementHost, which isLoggable casts.
     */
    constructor(config: SessionConfig, host: MeasurementHost) : this(28, host)

    /**
     * Casts without checking, so the flow must only ever hold LoadState values, as setState keeps
     * it.
     */
    fun getCurrentState(): LoadState {
        return (delegate as MutableStateFlow<*>).value as LoadState
    }

    constructor(db: WorkDatabase_Impl) : this(0, kotlin.run {
        InsertAdapter(db, 3)
        db
    })

    constructor(flag: Boolean) : this(24, AtomicBoolean(flag))

    /**
     * Copies the map into a new EnumMap, so later putSource calls change this holder's map and not
     * the caller's.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) : this(26, EnumMap<ConsentType, ConsentSource>(ConsentType::class.java).apply { putAll(map) })

    /**
     * Kind 12: the delegate is whatever i0_2.a returns for the dialog built from the action and
     * parameters.
     */
    constructor(bundle: Bundle?, action: String?) : this(12, kotlin.run {
        // A null bundle becomes an empty one so the calls below always get parameters.
        val parameters = bundle ?: Bundle()
        val ids = EnumValues.range(2)
        val actions = ArrayList<String>(ids.size)
        for (id in ids) {
            // Ids from EnumValues.range(2) must be 1 or 2; any other value throws
            // NullPointerException and the constructor fails.
            val name = when (id) {
                1 -> "context_choose"
                2 -> "join_tournament"
                else -> throw NullPointerException()
            }
            actions.add(name)
        }
        // The two listed actions get a "/dialog/<action>" path on the "fb.gg" host; every other
        // action uses the default host.
        if (actions.contains(action)) {
            return@run com.facebook.internal.i0_2.a(String.format("%s", "fb.gg"), parameters, "/dialog/$action")
        }
        // Other actions use the host from i0_2.o() and a path prefixed by w_2.d(), e.g. action
        // "share" gives w_2.d() + "/dialog/share".
        com.facebook.internal.i0_2.a(com.facebook.internal.i0_2.o(), parameters, w_2.d() + "/dialog/" + action)
    })

    /**
     * Needs the HashSet built by fromIntent; the array follows the set's iteration order, not the
     * order in which flags were added.
     */
    fun toStringArray(): Array<String?> {
        val flags = delegate as HashSet<*>
        return flags.toArray(arrayOfNulls<String>(flags.size))
    }

    /**
     * Always true, whatever the wrapped StartUpConfig holds.
     */
    override fun shouldRunUiThreadStartUpTasks(): Boolean {
        return true
    }

    /**
     * getTimestamp, getDuration, getOffset, getElapsed, computeDelta, getRemaining, clampValue and
     * getNextAvailableTime ignore delegate and return a constant, or in clampValue's case its
     * second argument.
     */
    override fun getTimestamp(): Long {
        return 0L
    }

    override fun computeDelta(j: Long, j2: Long): Long {
        return 1L
    }

    /**
     * Both send overloads forward to MessengerImpl; the two-argument one passes a null reply.
     */
    override fun send(channel: String?, message: ByteBuffer?, reply: Reply?) {
        (delegate as MessengerImpl).send(channel, message, reply)
    }

    override fun getDuration(j: Long): Long {
        return 0L
    }

    override fun makeBackgroundTaskQueue(options: QueueOptions?): WorkQueue? {
        return (delegate as MessengerImpl).makeBackgroundTaskQueue(options)
    }

    /**
     * The factory returns a raw InvocationHandler; castToSuppLibClass wraps it in a proxy
     * implementing WebViewProviderBoundaryInterface, and getProfileStore, getStatics and
     * getWebkitToCompatConverter do the same for their interfaces.
     */
    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(webView)
        )
    }

    override fun clampValue(j: Long, j2: Long): Long {
        return j2
    }

    /**
     * Same as the three-argument overload with a null WorkQueue.
     */
    override fun setMessageHandler(channel: String?, handler: MessageHandler?) {
        (delegate as MessengerImpl).setMessageHandler(channel, handler, null)
    }

    /**
     * Hands the factory invocation handlers rather than objects: the config goes into a new kind
     * 20 holder whose getBackgroundExecutor and shouldRunUiThreadStartUpTasks answer the factory's
     * calls, and the callback is wrapped in CallbackAdapter; a null handler throws
     * NullPointerException at the !! before the factory is called.
     */
    override fun startUpWebView(config: StartUpConfig?, callback: StartUpCallback?) {
        val factory = delegate as WebViewProviderFactoryBoundaryInterface
        val holder = IntentArgsHolder(config, 20)
        val configHandler = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(holder)!!
        val adapter = CallbackAdapter(callback)
        val callbackHandler = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(adapter)!!
        factory.startUpWebView(configHandler, callbackHandler)
    }

    override fun getOffset(j: Long, j2: Long): Long {
        return 0L
    }

    /**
     * Reads the package name of the supplied Context; a null name throws NullPointerException with
     * the message below instead of returning null.
     */
    override fun get(): Any? {
        return ((delegate as ValueSupplier<*>).get() as Context).packageName
            ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }

    /**
     * Works on holders like the kind 20 one built in startUpWebView, whose delegate is the
     * StartUpConfig.
     */
    override fun getBackgroundExecutor(): Executor {
        return (delegate as StartUpConfig).executor as Executor
    }

    override fun getProfileStore(): ProfileStoreBoundaryInterface? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            ProfileStoreBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).profileStore
        )
    }

    override fun getStatics(): StaticsBoundaryInterface? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics
        )
    }

    /**
     * A fixed list, independent of delegate; getFeatureList instead returns the wrapped factory's
     * supportedFeatures.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        )
    }

    override fun getNextAvailableTime(j: Long, j2: Long): Long {
        return -9223372036854775807L
    }

    /**
     * Ignores j and returns the delegate itself as the UriRange.
     */
    override fun getPeer(j: Long): UriRange? {
        return delegate as UriRange
    }

    override fun send(channel: String?, message: ByteBuffer?) {
        (delegate as MessengerImpl).send(channel, message, null)
    }

    override fun getFeatureList(): Array<String>? {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    override fun setMessageHandler(channel: String?, handler: MessageHandler?, queue: WorkQueue?) {
        (delegate as MessengerImpl).setMessageHandler(channel, handler, queue)
    }

    override fun getElapsed(j: Long, j2: Long): Long {
        return 0L
    }

    /**
     * Logs a REMOTE_MODEL_DELETE_ON_DEVICE event for the base translate model, recording whether
     * task succeeded; the event is built here and sent from BackgroundExecutor.
     */
    override fun onComplete(task: Task<Any?>) {
        val manager = delegate as ModelManager
        val successful = task.isSuccessful
        val builder = EventBuilder()
        val info = LogRecord(1, false)
        info.modelType = ModelType.BASE_TRANSLATE
        info.succeeded = successful
        builder.modelEvent = ModelEvent(info)
        val record = LogRecord(builder)
        val logger = manager.logger
        val type = EventType.REMOTE_MODEL_DELETE_ON_DEVICE
        val idTask = logger.idTask
        val result: String
        // Task.getResult may only be read after success, so a failed or unfinished id lookup falls
        // back to InstallIds.DEFAULT for the logger's installation key.
        if (idTask.isSuccessful) {
            result = idTask.result as String
        } else {
            result = InstallIds.DEFAULT.lookup(logger.installationKey)
        }
        val eventTask = EventTask(logger, record, type, result, 1, false)
        BackgroundExecutor.INSTANCE.execute(eventTask)
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        AdView.`access$001`(delegate as AdView, configuration)
    }

    @Throws(JSONException::class)
    override fun onPostMessage(
        view: WebView,
        webMessagePayload: InvocationHandler,
        sourceUri: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        // Converts the raw boundary handlers into compat objects before calling the wrapped
        // MessageListener.
        val webMessage = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebMessageBoundaryInterface::class.java,
            webMessagePayload
        ) as WebMessageBoundaryInterface
        // A null port array throws NullPointerException; each port gets its own kind 17 PortHolder
        // at the same index.
        val ports = webMessage.ports!!
        val portHolders = arrayOfNulls<PortHolder>(ports.size)
        for (i in ports.indices) {
            val holder = PortHolder(17, false)
            holder.port = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePortBoundaryInterface::class.java, ports[i])
            portHolders[i] = holder
        }
        // With payload support, type 0 becomes a string message and type 1 an array buffer
        // message, and any other type yields null so the listener is not called; without support,
        // the legacy string data is used.
        val message = if (Features.MESSAGE_PAYLOAD.isSupported()) {
            val payload = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessagePayloadBoundaryInterface::class.java,
                webMessage.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            when (payload.type) {
                0 -> Message(payload.asString, portHolders)
                1 -> Message(payload.asArrayBuffer, portHolders)
                else -> null
            }
        } else {
            Message(webMessage.data, portHolders)
        }
        if (message != null) {
            val replyBoundary: IsomorphicObjectBoundaryInterface = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                JsReplyProxyBoundaryInterface::class.java,
                replyProxy
            ) as JsReplyProxyBoundaryInterface
            // getOrCreatePeer keeps one peer per boundary object, so PeerFactory builds the
            // ReplyProxy only the first time that reply boundary object is seen.
            val wrappedReplyProxy =
                replyBoundary.getOrCreatePeer(PeerFactory(replyBoundary, 1)) as ReplyProxy
            (delegate as MessageListener).onPostMessage(
                view,
                message,
                sourceUri,
                isMainFrame,
                wrappedReplyProxy
            )
        }
    }

    /**
     * Starts a session right away only if one is due and the process is in the foreground;
     * otherwise the pending flag set below stays for startSession to act on.
     */
    fun checkForeground() {
        val tracker = delegate as SessionTracker
        tracker.ensureOnThread()
        val host = tracker.host as MeasurementHost
        val prefs = host.prefs
        MeasurementHost.ensurePrefs(prefs)
        if (prefs.shouldStartSession(System.currentTimeMillis())) {
            MeasurementHost.ensurePrefs(prefs)
            prefs.sessionPending.setFlag(true)
            val info = ActivityManager.RunningAppProcessInfo()
            // Fills info for the calling process, so importance is this app's own.
            ActivityManager.getMyMemoryState(info)
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val log = host.log
                MeasurementHost.ensureLog(log)
                log.debug.log("Detected application was in foreground")
                beginSession(System.currentTimeMillis())
            }
        }
    }

    /**
     * Requires the tracker's thread and an active tracker; a due session is marked pending and its
     * handler reset, the last event time is always updated, and any pending flag, including one
     * left by checkForeground, starts the session.
     */
    fun startSession(timeMillis: Long) {
        val tracker = delegate as SessionTracker
        tracker.ensureOnThread()
        tracker.ensureActive()
        val host = tracker.host as MeasurementHost
        val prefs = host.prefs
        MeasurementHost.ensurePrefs(prefs)
        if (prefs.shouldStartSession(timeMillis)) {
            MeasurementHost.ensurePrefs(prefs)
            prefs.sessionPending.setFlag(true)
            host.getSessionHandler().reset()
        }
        MeasurementHost.ensurePrefs(prefs)
        prefs.lastEventTime.setTime(timeMillis)
        if (prefs.sessionPending.isSet()) {
            beginSession(timeMillis)
        }
    }

    /**
     * Overwrites any earlier source for type.
     */
    fun putSource(type: ConsentType, source: ConsentSource) {
        (delegate as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }

    // Retries until the swap succeeds; a ranked state only gives way to a higher priority.
    @Suppress("UNCHECKED_CAST")
    fun setState(newState: LoadState) {
        val holder = delegate as MutableStateFlow<Any?>
        var current: Any?
        var next: LoadState
        do {
            current = holder.value
            next = current as LoadState
            // ReplaceableState and InitialState always yield to newState; RankedState only yields
            // to a strictly higher priority, e.g. current 2 stays for new 2 and is replaced by 3;
            // TerminalState never yields; any other state throws.
            if (!(next is ReplaceableState || next == InitialState.INSTANCE)) {
                if (next !is RankedState) {
                    if (next !is TerminalState) {
                        throw NoWhenBranchMatchedException()
                    }
                    // continue jumps to the loop test with next still equal to current, so
                    // compareAndSet(current, current) ends the loop with the state unchanged, or
                    // retries if another thread changed it meanwhile.
                    continue
                }
                if (newState.priority <= next.priority) {
                    continue
                }
            }
            next = newState
        } while (!holder.compareAndSet(current, next))
    }

    /**
     * Returns early while the host is disabled, leaving any pending flag set; otherwise it records
     * the session id as whole seconds of timeMillis, clears the pending flag and logs the session
     * start event.
     */
    fun beginSession(timeMillis: Long) {
        val tracker = delegate as SessionTracker
        tracker.ensureOnThread()
        val host = tracker.host as MeasurementHost
        if (!host.isEnabled()) {
            return
        }
        val prefs = host.prefs
        MeasurementHost.ensurePrefs(prefs)
        prefs.lastEventTime.setTime(timeMillis)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val log = host.log
        MeasurementHost.ensureLog(log)
        log.debug.logValue(elapsedRealtime, "Session started, time")
        // Integer division truncates, e.g. 5999 ms gives session id 5.
        val sessionId = timeMillis / 1000
        val recorder = host.recorder
        MeasurementHost.ensureRecorder(recorder)
        // The user property is set before the id is stored and the pending flag cleared, then the
        // "_s" event carries the same id.
        recorder.setUserProperty(timeMillis, sessionId, "auto", "_sid")
        MeasurementHost.ensurePrefs(prefs)
        prefs.sessionId.setTime(sessionId)
        prefs.sessionPending.setFlag(false)
        val bundle = Bundle()
        bundle.putLong("_sid", sessionId)
        MeasurementHost.ensureRecorder(recorder)
        recorder.logEvent(timeMillis, bundle, "auto", "_s")
        val referrer = prefs.referrer.getText()
        // TextUtils.isEmpty covers both null and empty, so the "_ssr" event is only logged with a
        // non-empty referrer.
        if (!TextUtils.isEmpty(referrer)) {
            val referrerBundle = Bundle()
            referrerBundle.putString("_ffr", referrer)
            MeasurementHost.ensureRecorder(recorder)
            recorder.logEvent(timeMillis, referrerBundle, "auto", "_ssr")
        }
    }

    /**
     * Both times must be non-zero or IllegalStateException is thrown before anything is built or
     * logged.
     */
    fun logTraceEvent(event: EventType, timing: EventTiming) {
        val builder = EventBuilder()
        val start = timing.startTime
        if (start == 0L) {
            throw IllegalStateException()
        }
        val end = timing.endTime
        if (end == 0L) {
            throw IllegalStateException()
        }
        val details = TimingDetails(1)
        // Clearing the sign bit keeps the duration non-negative; a difference of -1 becomes
        // Long.MAX_VALUE.
        details.duration = (end - start) and Long.MAX_VALUE
        val primary = timing.primaryValues
        // Each list is marked built before its size and contents are copied into an
        // ImmutableArrayList.
        primary.built = true
        details.primaryValues = ImmutableArrayList.fromArray(primary.size, primary.contents)
        val secondary = timing.secondaryValues
        secondary.built = true
        details.secondaryValues = ImmutableArrayList.fromArray(secondary.size, secondary.contents)
        val extra = timing.extraValues
        extra.built = true
        details.extraValues = ImmutableArrayList.fromArray(extra.size, extra.contents)
        val code = timing.code
        // A code of 0 leaves details.code at its default.
        if (code != 0) {
            details.code = code
        }
        builder.timingEvent = TimingEvent(details)
        val record = LogRecord(builder)
        val logger = delegate as EventLogger
        // Sent on BackgroundExecutor with a fixed tag string instead of an installation id lookup.
        val eventTask = EventTask(logger, record, event, "o:a:mlkit:1.0.0", 1, false)
        BackgroundExecutor.INSTANCE.execute(eventTask)
    }

    fun isLoggable(): Boolean {
        val log = (delegate as MeasurementHost).log
        MeasurementHost.ensureLog(log)
        // True only when Android logging is enabled at DEBUG level for the host log's tag.
        return Log.isLoggable(log.getTag(), Log.DEBUG)
    }

    override fun getRemaining(j: Long): Long {
        return 1L
    }

    @Throws(IOException::class)
    override fun throwUserNotFound(): FileAttribute<*> {
        // The delegate IOException becomes the cause of the new one.
        throw IOException("Could not find user", delegate as IOException)
    }

    /**
     * Clears loader.pending first, then grows the backoff on failure and throws unless the
     * download finished and the model file exists; success resets the delay and returns null.
     */
    @Throws(ModelException::class)
    override fun then(task: Task<Any?>): Any? {
        val loader = delegate as ModelLoader
        val backoff = loader.backoff
        loader.pending = null
        val exception = task.exception
        if (exception != null) {
            // Backoff doubles from at least 0.5 and caps at 60 before adding random jitter in [0,
            // delay), e.g. 0 gives 1.0 to 2.0 and 40 gives 60 to 120.
            val max = Math.max(backoff.delay, 0.5)
            backoff.delay = max + max
            if (backoff.delay > 60.0) {
                backoff.delay = 60.0
            }
            backoff.delay = (Math.random() * backoff.delay) + backoff.delay
        }
        // A successful task whose status is not downloaded also throws, but leaves the delay
        // unchanged.
        if (exception != null || !(task.result as DownloadStatus).isDownloaded()) {
            throw ModelException("Model not downloaded.", exception)
        }
        backoff.delay = 0.0
        // The delay is already reset here, so a missing model file throws without backing off.
        if (!loader.modelFile.exists()) {
            ModelLoader.LOG.debug("TranslateModelLoader", "No existing model file")
            throw ModelException("No existing model file")
        }
        return null
    }

    override fun toString(): String {
        when (this.kind) {
            26 -> {
                // "1" followed by the code of each consent type's source
                val sb = StringBuilder()
                sb.append(1)
                val sources = ArrayList<ConsentSource>()
                // Types missing from the map count as UNSET, so each ConsentType contributes
                // exactly one code, in enum order.
                for (type in ConsentType.values()) {
                    var source = (delegate as EnumMap<ConsentType, ConsentSource>).get(type)
                    if (source == null) {
                        source = ConsentSource.UNSET
                    }
                    sources.add(source)
                }
                val iterator = sources.iterator()
                while (iterator.hasNext()) {
                    sb.append(iterator.next().code)
                }
                return sb.toString()
            }
            else -> return super.toString()
        }
    }

    fun putSourceForLevel(type: ConsentType, level: Int) {
        // Levels -20 and 0 both map to API; any unlisted level, e.g. 10, maps to UNSET, which is
        // still stored and replaces the earlier source.
        val source = when (level) {
            -30 -> ConsentSource.TCF
            -20 -> ConsentSource.API
            -10 -> ConsentSource.MANIFEST
            0 -> ConsentSource.API
            30 -> ConsentSource.INITIALIZATION
            else -> ConsentSource.UNSET
        }
        (delegate as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }
}
