package mlkitcommon

import app.multi.MultiPurposeHandler
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Date

/**
 * Refreshes the auth token when it is missing or expires within interval of date; sends nothing
 * without a stored installation and refresh token. Completes source with whether a token was stored.
 */
class RefreshTask(
    private val manager: InstallationManager,
    private val date: Date,
    private val interval: Long,
    private val timer: OperationTimer,
    private val source: TaskCompletionSource<Any?>
) : Runnable {
    override fun run() {
        try {
            val state = manager.client.state
            val due = state.installation != null && state.refreshToken != null &&
                (state.authToken == null || state.expiry - date.time < interval)
            source.setResult(due && MultiPurposeHandler(3, timer, manager.client).attempt())
        } catch (e: Exception) {
            source.setException(e)
        } finally {
            timer.stop()
        }
    }
}
