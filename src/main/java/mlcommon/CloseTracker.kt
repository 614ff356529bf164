package mlcommon

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Where translators' close actions run: the translation queue, so they follow pending work. */
class CleanupFactory(@JvmField val queue: Executor)

/** Runs a resource's close action once, on the cleanup queue; later closes do nothing. */
class CloseTracker(owner: Any?, private val queue: Executor, private val action: Runnable, @JvmField val createdAt: Long) {
    private val closed = AtomicBoolean()

    fun close() {
        if (closed.compareAndSet(false, true)) queue.execute(action)
    }
}
