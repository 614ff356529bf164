package messaging

import java.nio.ByteBuffer
import queue.WorkQueue

/** Binary messenger: sends bytes to a named channel and registers the handler of a channel. */
interface Messenger {
    fun send(channel: String?, message: ByteBuffer?, reply: Reply?)

    fun send(channel: String?, message: ByteBuffer?)

    /** A null handler unregisters the channel. */
    fun setMessageHandler(channel: String?, handler: MessageHandler?)

    fun setMessageHandler(channel: String?, handler: MessageHandler?, queue: WorkQueue?)

    fun makeBackgroundTaskQueue(options: QueueOptions?): WorkQueue?
}

fun interface MessageHandler {
    fun receive(byteBuffer: ByteBuffer, replySink: Reply)
}

fun interface Reply {
    fun send(reply: ByteBuffer?)
}

class QueueOptions
