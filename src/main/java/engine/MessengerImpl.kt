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

    override fun send(channel: String?, message: ByteBuffer?, reply: Reply?) {
        val sink = reply ?: Reply {}
        val entry = handlers[channel]
        if (entry == null) {
            sink.send(null)
            return
        }
        val task = Runnable { entry.first.receive(message ?: ByteBuffer.allocate(0), sink) }
        val queue = entry.second
        if (queue == null) task.run() else queue.execute(task)
    }

    override fun send(channel: String?, message: ByteBuffer?) {
        send(channel, message, null)
    }

    override fun setMessageHandler(channel: String?, handler: MessageHandler?) {
        setMessageHandler(channel, handler, null)
    }

    override fun setMessageHandler(channel: String?, handler: MessageHandler?, queue: WorkQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = Pair(handler, queue)
    }

    override fun makeBackgroundTaskQueue(options: QueueOptions?): WorkQueue? {
        return WorkQueue(Executors.newSingleThreadExecutor())
    }
}
