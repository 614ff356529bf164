package messaging

import java.nio.ByteBuffer
import queue.WorkQueue

/** Binary messenger: sends bytes to a named channel and registers the handler of a channel. */
interface Messenger {
    fun postBinaryMessage(str: String?, byteBuffer: ByteBuffer?, reply: Reply?)

    fun sendBinaryMessage(str: String?, byteBuffer: ByteBuffer?)

    /** A null handler unregisters the channel. */
    fun postMessage(s: String?, message: MessageHandler?)

    fun dispatchMessage(str: String?, message: MessageHandler?, queue: WorkQueue?)

    fun openChannel(str: QueueOptions?): WorkQueue?
}

fun interface MessageHandler {
    fun receive(byteBuffer: ByteBuffer, replySink: Reply)
}

fun interface Reply {
    fun send(reply: ByteBuffer?)
}

class QueueOptions
