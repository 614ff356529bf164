package runtime

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One background thread that runs tasks in the order given, off the caller's thread.
 */
class BackgroundExecutor private constructor() {
    companion object {
        @JvmField
        val INSTANCE: Executor = Executors.newSingleThreadExecutor { Thread(it, "background").apply { isDaemon = true } }
    }
}
