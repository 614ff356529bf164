package engine

import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Executors
import messaging.MessageHandler
import messaging.Messenger
import messaging.QueueOptions
import messaging.Reply
import queue.WorkQueue

/**
 * Routes each message to the handler registered for its channel, on the handler's queue when it
 * has one, else on the posting thread. A channel with no handler replies null.
 */
class MessengerImpl : Messenger {
    private val handlers = Collections.synchronizedMap(HashMap<String?, Pair<MessageHandler, WorkQueue?>>())

    override fun postBinaryMessage(str: String?, byteBuffer: ByteBuffer?, reply: Reply?) {
        val sink = reply ?: Reply {}
        val entry = handlers[str]
        if (entry == null) {
            sink.send(null)
            return
        }
        val task = Runnable { entry.first.receive(byteBuffer ?: ByteBuffer.allocate(0), sink) }
        val queue = entry.second
        if (queue == null) task.run() else queue.execute(task)
    }

    override fun sendBinaryMessage(str: String?, byteBuffer: ByteBuffer?) {
        postBinaryMessage(str, byteBuffer, null)
    }

    override fun postMessage(s: String?, message: MessageHandler?) {
        dispatchMessage(s, message, null)
    }

    override fun dispatchMessage(str: String?, message: MessageHandler?, queue: WorkQueue?) {
        if (message == null) handlers.remove(str) else handlers[str] = Pair(message, queue)
    }

    override fun openChannel(str: QueueOptions?): WorkQueue? {
        return WorkQueue(Executors.newSingleThreadExecutor())
    }
}
