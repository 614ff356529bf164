/*
 * Tests the Messenger that IntentArgsHolder builds around MessengerImpl. It covers delivery to
 * registered handlers, delivery on a background task queue, and the null reply for an unregistered
 * channel. On top of it are a JSON message channel, a method channel that turns a thrown exception
 * into an error envelope, and a keyboard-state channel with a cached map. A process-text handler
 * is also covered. Replies are decoded with DefaultMethodCodec, and a success comes back as a
 * one-element list.
 */
package engine

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import app.multi.MultiPurposeHandler
import app.work.progress.IntentArgsHolder
import channel.*
import com.google.android.gms.internal.ads.ov
import embedding.*
import holder.HandlerSlot
import java.nio.ByteBuffer
import java.util.concurrent.*
import messaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import support.Helper

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val codec = DefaultMethodCodec.INSTANCE
    private val m: Messenger = IntentArgsHolder(MessengerImpl(), 0)

    /**
     * out stays "none" unless the reply callback ran before send returned. This separates "no
     * reply yet" from a reply of null.
     */
    private fun post(ch: String, bytes: ByteBuffer?): Any? {
        var out: Any? = "none"
        m.send(ch, bytes) { out = codec.decode(it) }
        return out
    }

    private fun call(ch: String, method: String, args: Any? = null) = post(ch, codec.encodeMethodCall(Invocation(method, args)))

    @Test
    fun messengerRunsHandlerOnItsQueue() {
        val replies = LinkedBlockingQueue<Any?>()
        val me = Thread.currentThread()
        // The handler answers whether it ran on a thread other than the test's. The reply comes
        // back asynchronously, so it is collected through a blocking queue.
        m.setMessageHandler("ch", { _, r -> r.send(codec.encode(Thread.currentThread() != me)) }, m.makeBackgroundTaskQueue(QueueOptions()))
        m.send("ch", null) { replies.put(codec.decode(it)) }
        assertEquals(true, replies.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun sendAndUnregistered() {
        val got = ArrayList<Any?>()
        m.setMessageHandler("ch") { b, _ -> got.add(codec.decode(b)) }
        m.send("ch", codec.encode(3))
        assertEquals(listOf(3), got)
        m.setMessageHandler("ch", null)
        // Once the handler is removed, a send is answered at once with a reply that decodes to
        // null.
        assertNull(post("ch", codec.encode(3)))
    }

    @Test
    fun messageChannel() {
        m.setMessageHandler("chat", MultiPurposeHandler(0, ov("chat", codec), DecodedMessageHandler { msg, r -> r.reply(mapOf("echo" to msg)) }))
        assertEquals(mapOf("echo" to listOf(1, "a")), post("chat", codec.encode(listOf(1, "a"))))
        // Malformed JSON: logged and answered with null.
        assertNull(post("chat", ByteBuffer.wrap("{".toByteArray())))
        // The decode failure is logged under a tag made from the channel name.
        assertFalse(ShadowLog.getLogsForTag("BasicMessageChannel#chat").isEmpty())
    }

    @Test
    fun methodChannelSuccessAndThrow() {
        ChannelEndpoint(m, "calc", codec, null).setHandler { c, r ->
            if (c.name != "add") throw IllegalStateException("boom")
            r.success((c.arg("a") as Int) + (c.arg("b") as Int))
        }
        assertEquals(listOf(5), call("calc", "add", mapOf("a" to 2, "b" to 3)))
        // The exception becomes the envelope ["error", message, null], so the caller gets an error
        // reply instead of an uncaught throw.
        assertEquals(listOf("error", "boom", null), call("calc", "sub"))
    }

    @Test
    fun keyboardStateOrCachedMap() {
        val slot = HandlerSlot()
        ChannelEndpoint(m, "kb", codec, null).setHandler(MultiPurposeHandler(slot))
        // With nothing in the slot, getKeyboardState still answers, with an empty map.
        assertEquals(listOf(emptyMap<Any, Any>()), call("kb", "getKeyboardState"))
        slot.handler = Helper(arrayOf<KeyResponder>(KeyboardResponder().apply { state[5L] = 7L }), null, null, 14)
        assertNull(call("kb", "other"))
        // The Long key 5 comes back as the string "5" and the value as 7.
        assertEquals(listOf(mapOf("5" to 7)), call("kb", "getKeyboardState"))
        slot.handler = null
        // With the slot cleared again, the last map is still returned, so the answer is cached
        // rather than rebuilt as empty.
        assertEquals(listOf(mapOf("5" to 7)), call("kb", "getKeyboardState"))
    }

    @Test
    fun processTextListsTextActions() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val name = ComponentName("org.example.notes", "org.example.notes.Define")
        shadowOf(pm).addActivityIfNotPresent(name).nonLocalizedLabel = "Define"
        // The activity only counts as a text action because it accepts ACTION_PROCESS_TEXT with
        // text/plain.
        shadowOf(pm).addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") })
        // Constructing the handler is enough to register it on the "flutter/processtext" channel
        // of m.
        MultiPurposeHandler(m, pm)
        // The result maps each activity's class name to its label.
        assertEquals(listOf(mapOf(name.className to "Define")), call("flutter/processtext", "ProcessText.queryTextActions"))
        assertNull(call("flutter/processtext", "ProcessText.processTextAction"))
    }
}
