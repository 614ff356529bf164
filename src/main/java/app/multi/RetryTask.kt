package app.multi

/** Runs its kind's step on the core's worker after a delay; kind 1 registers the next trigger URI. */
class RetryTask(@JvmField val target: Any?, private val core: AnalyticsCore, @JvmField val kind: Int) : Runnable {
    fun schedule(delayMs: Long) {
        core.worker.removeCallbacks(this)
        core.worker.postDelayed(this, delayMs)
    }

    override fun run() {
        when (kind) {
            1 -> (target as TriggerRegistrar).registerNext()
        }
    }
}
