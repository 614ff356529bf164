package continuations

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import mlkitcommon.InstallationManager

/** After a refresh that stored a new auth token, saves it with the installation. */
class RefreshContinuation(private val manager: InstallationManager) : SuccessContinuation<Any?, Any?> {
    override fun then(result: Any?): Task<Any?> {
        if (result == true) manager.save()
        return Tasks.forResult(result)
    }
}
