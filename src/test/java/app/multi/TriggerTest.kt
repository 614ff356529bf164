/*
 * Tests how a kind-3 MultiPurposeHandler, holding a TriggerRegistrar and one TriggerUri, stores
 * URI sources and handles trigger registration failures. After each step, check compares the
 * registrar's retry delay, its pending queue and the host store's recorded sources, while the main
 * looper's clock is advanced by hand to run delayed retries.
 */
package app.multi

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import measurement.MeasurementHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    private val host = MeasurementHost(RuntimeEnvironment.getApplication())
    private val registrar = TriggerRegistrar(host)
    private val uri = TriggerUri(7, 100L)
    private val handler = MultiPurposeHandler(3, registrar, uri)
    private val pending = registrar.pendingUris()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun check(delay: Int, queued: List<TriggerUri>, stored: String) {
        assertEquals(delay, registrar.retryDelaySeconds)
        assertEquals(queued, pending.toList())
        assertEquals(stored, host.store.uriSources().toString())
    }

    @Test
    fun storeUriSourceKeepsLatestTimePerSource() {
        MultiPurposeHandler(3, registrar, TriggerUri(7, 50L)).storeUriSource()
        MultiPurposeHandler(3, registrar, TriggerUri(2, 60L)).storeUriSource()
        handler.storeUriSource()
        // Source 7 keeps 100 over the earlier 50, and the delay stays at its starting value of 1.
        check(1, listOf(), "{2=60, 7=100}")
    }

    @Test
    fun classifiedFailuresRetryLaterOrDrop() {
        registrar.retryDelaySeconds = 8
        handler.onRegisterTriggerFailure(IllegalStateException("busy"))
        idle(60_000)
        // An IllegalStateException resets the delay from 8 to 1 and queues the URI without storing
        // it, even after a minute.
        check(1, listOf(uri), "{}")
        pending.apply { clear(); add(TriggerUri(2, 60L)) }
        handler.onRegisterTriggerFailure(SecurityException("denied"))
        // A SecurityException empties the queue and stores both the queued source and the
        // handler's own.
        check(1, listOf(), "{2=60, 7=100}")
    }

    @Test
    fun otherFailuresBackOffUntilMaxDelay() {
        handler.onRegisterTriggerFailure(RuntimeException("boom"))
        idle(999)
        // The retry waits the old delay of 1 s: at 999 ms nothing has run, yet the delay has
        // already doubled to 2.
        check(2, listOf(uri), "{}")
        idle(1)
        // At 1000 ms the retry takes the URI off the queue and stores it.
        check(2, listOf(), "{7=100}")
        // Reads the static maximum by reflection and starts one above it.
        registrar.retryDelaySeconds = (Flags.MAX_RETRY_DELAY.get(null) as Int) + 1
        handler.onRegisterTriggerFailure(RuntimeException("boom"))
        idle(600_000)
        // Past the maximum, the delay falls back to 1 and the URI stays queued, with no retry
        // within ten minutes.
        check(1, listOf(uri), "{7=100}")
    }

    @Test
    fun unclassifiedFailuresAllBackOff() {
        // With classification off, even an IllegalStateException takes the backoff path: the delay
        // doubles to 2 and the URI is queued.
        Flags.CLASSIFY_TRIGGER_ERRORS.value = false
        try {
            handler.onRegisterTriggerFailure(IllegalStateException("busy"))
            check(2, listOf(uri), "{}")
        } finally {
            // Restores the shared flag, so later tests see classification on.
            Flags.CLASSIFY_TRIGGER_ERRORS.value = true
        }
    }
}
