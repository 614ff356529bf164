package app.multi

import java.util.ArrayDeque

/** Registers pending trigger URIs one at a time on the core's worker. */
class TriggerRegistrar(@JvmField val core: Any?) {
    @JvmField var registering = false
    @JvmField var backgroundRestricted = false
    @JvmField var retryDelaySeconds = 1
    @JvmField var retryTask: RetryTask? = null
    private val pending = ArrayDeque<TriggerUri>()

    fun pendingUris() = pending

    fun checkOnWorker() = (core as AnalyticsCore).checkOnWorker()

    fun registerNext() {
        checkOnWorker()
        val uri = pending.poll() ?: return
        registering = true
        // The platform's ad measurement service is not rebuilt: the registration succeeds at once
        // and the URI's source is recorded.
        MultiPurposeHandler(3, this, uri).storeUriSource()
        registering = false
    }
}
