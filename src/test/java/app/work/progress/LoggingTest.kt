/*
 * Tests the event logger's output lines under the MLKitEventLogger tag. The lines are written by
 * tasks on BackgroundExecutor, so each check first waits for that executor. A trace event line
 * carries the computed duration, the values up to each list's size and the code. A bad timing
 * throws at once. The second test shows that an event logged before the installation id is ready
 * uses the default id for the name, and later events use the generated one.
 */
package app.work.progress

import common.InstallIds
import logging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import runtime.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun lines(): List<String> {
        // Returns once a marker task posted after the logging calls has run. Logging tasks queued
        // earlier in order on the same executor have therefore run too.
        val done = CountDownLatch(1)
        BackgroundExecutor.INSTANCE.execute { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return ShadowLog.getLogsForTag("MLKitEventLogger").map { it.msg }
    }

    private fun timing(start: Long, end: Long, code: Int) = EventTiming().apply {
        startTime = start
        endTime = end
        this.code = code
        primaryValues.contents = arrayOf(1, 2, 3)
        // contents holds three values but size is 2, so only [1, 2] is printed.
        primaryValues.size = 2
        extraValues.contents = arrayOf("x")
        extraValues.size = 1
    }

    @Test
    fun traceEvent() {
        val holder = IntentArgsHolder(context)
        holder.logTraceEvent(EventType.ON_DEVICE_TRANSLATOR_CREATE, timing(100, 350, 0))
        holder.logTraceEvent(EventType.ON_DEVICE_TRANSLATOR_CREATE, timing(100, 350, 7))
        // A zero start or end time throws IllegalStateException at the call and logs nothing, so
        // l[0] and l[1] are the two good events.
        for (bad in listOf(timing(0, 350, 0), timing(100, 0, 0))) {
            assertThrows(IllegalStateException::class.java) { holder.logTraceEvent(EventType.ON_DEVICE_TRANSLATOR_CREATE, bad) }
        }
        val l = lines()
        // Duration is end minus start, 350 - 100 = 250. A code of 0 is printed as code=1, while 7
        // below is kept.
        assertTrue(l[0], l[0].startsWith("ON_DEVICE_TRANSLATOR_CREATE installation=o:a:mlkit:1.0.0 ") &&
            l[0].contains("duration=250, primaryValues=[1, 2], secondaryValues=[], extraValues=[x], code=1)"))
        assertTrue(l[1], l[1].contains("code=7)"))
    }

    @Test
    fun installationIds() {
        val gate = CountDownLatch(1)
        // While this task holds the executor, the first event is logged with the default id for
        // "n", as the expected list below shows.
        BackgroundExecutor.INSTANCE.execute { gate.await() }
        val ids = InstallationIdProvider(context, InstallationOptions.forName("n").build())
        val logger = EventLogger(context, ContextHelper(context), ids, "n")
        logger.logTimed(EventType.REMOTE_MODEL_DELETE_ON_DEVICE, "a")
        gate.countDown()
        lines()
        logger.logTimed(EventType.REMOTE_MODEL_DELETE_ON_DEVICE, "b")
        // A second provider for the same name gets the same id, so the id outlives one provider
        // instance.
        val again = InstallationIdProvider(context, InstallationOptions.forName("n").build()).id
        assertEquals(listOf("REMOTE_MODEL_DELETE_ON_DEVICE installation=${InstallIds.DEFAULT.lookup("n")} a",
            "REMOTE_MODEL_DELETE_ON_DEVICE installation=${ids.id.result} b"), lines())
        assertEquals(ids.id.result, again.result)
    }
}
