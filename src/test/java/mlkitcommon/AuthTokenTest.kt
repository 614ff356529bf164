/*
 * Tests fetching the installation auth token. InstallationManager is built from values in the
 * "mlkit_installation" prefs and its client's attempt() runs through MultiPurposeHandler with an
 * OperationTimer. Token answers come from a TokenServer or a small local HTTP server with a fixed
 * body. The success case checks that the token and expiry are stored. For each bad body, its
 * ErrorCode lands on the caller's timer and in the logged event. Refresh runs only when a token is
 * due and saves it to prefs.
 */
package mlkitcommon

import app.multi.MultiPurposeHandler
import app.work.progress.IntentArgsHolder
import com.google.android.gms.tasks.TaskCompletionSource
import com.sun.net.httpserver.HttpServer
import continuations.RefreshContinuation
import java.net.InetSocketAddress
import java.util.Date
import logging.EventLogger
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import tokenserver.TokenServer

@RunWith(RobolectricTestRunner::class)
class AuthTokenTest {
    /**
     * Its installation id, refresh token and key match the values manager() writes to prefs.
     */
    private val tokens = TokenServer("inst-1", "rt-1", "key-1")
    private val servers = ArrayList<HttpServer>()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mlkit_installation", 0)

    @After
    fun stop() {
        tokens.stop()
        servers.forEach { it.stop(0) }
    }

    private fun newManager() = RuntimeEnvironment.getApplication().let { InstallationManager(it, IntentArgsHolder(it).delegate as EventLogger) }

    private fun manager(baseUrl: String, refreshToken: String = "rt-1"): InstallationManager {
        prefs.edit().putString("id", "inst-1").putString("refreshToken", refreshToken)
            .putString("apiKey", "key-1").putString("baseUrl", baseUrl).commit()
        return newManager()
    }

    private fun serve(body: String): String {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { val b = body.toByteArray(); it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.write(b); it.close() }
        s.start()
        servers += s
        return "http://127.0.0.1:${s.address.port}"
    }

    /** attempt()'s result, the caller's timer and the timing event's log line. */
    private fun attempt(client: InstallationsClient): Triple<Boolean, OperationTimer, String> {
        val before = ShadowLog.getLogsForTag("MLKitEventLogger").size
        val timer = OperationTimer()
        val ok = MultiPurposeHandler(3, timer, client).attempt()
        // Waits up to 500 × 10 ms for a new log line, since the event is logged on another thread.
        for (i in 1..500) if (ShadowLog.getLogsForTag("MLKitEventLogger").size == before) Thread.sleep(10)
        val line = ShadowLog.getLogsForTag("MLKitEventLogger").drop(before).first().msg
        assertTrue(line, line.contains("INSTALLATION_ID_FIS_GENERATE_AUTH_TOKEN"))
        return Triple(ok, timer, line)
    }

    @Test
    fun goodAnswerStoresTokenAndExpiry() {
        val client = manager(tokens.baseUrl).client
        val sent = System.currentTimeMillis()
        val (ok, timer, _) = attempt(client)
        assertTrue(ok)
        assertTrue(timer.errors.isEmpty())
        assertNotNull(client.state.authToken)
        // "3600s" becomes 3_600_000 ms after the send time, with up to 5 s allowed for the request
        // itself.
        assertTrue(client.state.expiry - sent in 3_600_000L..3_605_000L)
    }

    @Test
    fun badBodiesRecordTheirErrorOnBothTimers() {
        // A missing or non-string token is an invalid result. Non-JSON or truncated JSON is a
        // malformed result.
        for ((body, code) in listOf(
            """{"expiresIn":"3600s"}""" to ErrorCode.RPC_RETURNED_INVALID_RESULT,
            """{"token":7,"expiresIn":"3600s"}""" to ErrorCode.RPC_RETURNED_INVALID_RESULT,
            "<html>busy</html>" to ErrorCode.RPC_RETURNED_MALFORMED_RESULT,
            """{"token":""" to ErrorCode.RPC_RETURNED_MALFORMED_RESULT
        )) {
            val client = manager(serve(body)).client
            val (ok, timer, line) = attempt(client)
            assertFalse(body, ok)
            assertEquals(body, listOf(code), timer.errors)
            assertTrue(line, line.contains("errors=[$code]"))
            assertNull(client.state.authToken)
        }
    }

    @Test
    fun refusedRequestGivesFalse() {
        // The server refuses the wrong refresh token. attempt() gives false without recording any
        // error code.
        val (ok, _, line) = attempt(manager(tokens.baseUrl, "rt-2").client)
        assertFalse(ok)
        assertTrue(line, line.contains("errors=[]"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun headerCheckRefusesLineBreak() {
        // A line break in the refresh token makes the request's header check throw before anything
        // is sent.
        MultiPurposeHandler(3, OperationTimer(), manager(tokens.baseUrl, "rt\n1").client).attempt()
    }

    private fun refresh(m: InstallationManager): Any? {
        val source = TaskCompletionSource<Any?>()
        // run() completes the source, so task.result can be read right after without waiting.
        RefreshTask(m, Date(), InstallationManager.INTERVAL, OperationTimer(), source).run()
        return RefreshContinuation(m).then(source.task.result).result
    }

    @Test
    fun refreshRunsOnlyWhenDueAndSavesToken() {
        val m = manager(tokens.baseUrl)
        // The first refresh is due, so it fetches a token and writes it to prefs as "authToken".
        assertEquals(true, refresh(m))
        assertEquals(m.client.state.authToken, prefs.getString("authToken", null))
        // Just after a refresh, the next one is not due and answers false.
        assertEquals(false, refresh(m))
        prefs.edit().clear().commit()
        // With the prefs cleared, a new manager has no stored installation, and refresh answers
        // false.
        assertEquals(false, refresh(newManager()))
    }
}
