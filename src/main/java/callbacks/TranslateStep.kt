package callbacks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Kind 21, the only one used: once the translator's models are ready, hands the translator on;
 * a failed readiness passes through.
 */
class TranslateStep(@JvmField val translator: Any?, @JvmField val kind: Int) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> = if (task.isSuccessful) Tasks.forResult(translator) else task
}
