/*
 * Tests the adapters that IntentArgsHolder puts around WebView boundary objects. A provider wraps
 * a dynamic proxy of the provider factory. The WebView, statics, profile store and converter it
 * hands out forward calls to proxies whose method names are recorded in calls. startUpWebView
 * passes its config and callback across as InvocationHandlers. The message listener delivers
 * posted messages by payload type and closes their ports. A feature adapter in Features decides
 * whether the payload or the plain data is read.
 */
package webkit

import android.net.Uri
import android.webkit.WebView
import app.work.progress.IntentArgsHolder
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import org.chromium.support_lib_boundary.*
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import startup.StartUpConfig
import web.MessageListener

@RunWith(RobolectricTestRunner::class)
class WebkitTest {
    private val calls = ArrayList<String>()
    /**
     * Records each invoked method's name and returns null.
     */
    private val record = InvocationHandler { _, m, _ -> calls.add(m.name); null }
    /**
     * A getter, so each use creates a new WebView.
     */
    private val view get() = WebView(RuntimeEnvironment.getApplication())

    private fun provider(h: InvocationHandler) =
        IntentArgsHolder(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProviderFactoryBoundaryInterface::class.java), h), 0)

    @Test
    fun adapterProxiesReachProvider() {
        // Every method except getSupportedFeatures returns record, so the objects the adapter
        // hands out are proxies whose calls land in calls.
        val a = provider { _, m, _ -> if (m.name == "getSupportedFeatures") arrayOf("F") else record }
        a.createWebView(view)!!.removeWebMessageListener("x")
        a.getStatics()!!.variationsHeader
        a.getProfileStore()!!.allProfileNames
        a.getWebkitToCompatConverter()!!.convertServiceWorkerSettings(Any())
        assertEquals(listOf("removeWebMessageListener", "getVariationsHeader", "getAllProfileNames", "convertServiceWorkerSettings"), calls)
        assertArrayEquals(arrayOf("F"), a.getFeatureList())
    }

    @Test
    fun startUpPassesConfigAndSuccess() {
        val executor = Executor { it.run() }
        var result: WebViewStartUpResultBoundaryInterface? = null
        provider { _, _, args ->
            val config = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewStartUpConfigBoundaryInterface::class.java, args[0] as InvocationHandler)!!
            assertSame(executor, config.backgroundExecutor)
            assertTrue(config.shouldRunUiThreadStartUpTasks())
            // The callback's onSuccess gets a result whose UI-thread time is 7 ms.
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewStartUpCallbackBoundaryInterface::class.java, args[1] as InvocationHandler)!!
                .onSuccess { _, _, _ -> 7L }
        }.startUpWebView(StartUpConfig(executor)) { result = it }
        assertEquals(7L, result!!.totalTimeInUiThreadMillis)
    }

    @Test
    fun webMessageByPayloadType() {
        val got = ArrayList<Any?>()
        // For each delivered message, the listener records its data, closes its single port and
        // posts "ok" back.
        val listener = IntentArgsHolder(MessageListener { _, msg, _, _, r -> got.add(msg.data); msg.ports.single()!!.port!!.close(); r.boundary.postMessage("ok") }, 0)
        // A Callable argument is run at once. Any other call is recorded.
        val reply = InvocationHandler { _, m, a -> if (a[0] is Callable<*>) (a[0] as Callable<*>).call() else record.invoke(null, m, a) }
        // One handler is both the message and its payload.
        fun post(type: Int, data: Any) = listener.onPostMessage(view, object : InvocationHandler {
            override fun invoke(p: Any?, m: Method, a: Array<out Any?>?) =
                when (m.name) { "getPorts" -> arrayOf(record); "getType" -> type; "getData" -> "plain"; "getMessagePayload" -> this; else -> data }
        }, Uri.parse("https://a.test"), true, reply)
        val bytes = byteArrayOf(1)
        // With array buffers listed, type 0 reads the payload's string and type 1 its bytes. Type
        // 2 is not delivered at all.
        Features.adapter = provider { _, _, _ -> arrayOf("WEB_MESSAGE_ARRAY_BUFFER") }
        post(0, "hi")
        post(1, bytes)
        post(2, "skipped")
        Features.adapter = null
        // With no feature adapter, the plain getData value "plain" is read instead of the payload.
        post(0, "hi")
        assertEquals(listOf("hi", bytes, "plain"), got)
        // Each of the three delivered messages closes its port and posts once.
        assertEquals(List(3) { listOf("close", "postMessage") }.flatten(), calls)
    }
}
