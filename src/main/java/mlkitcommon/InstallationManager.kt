package mlkitcommon

import android.content.Context
import logging.EventLogger
import runtime.BackgroundExecutor
import java.util.concurrent.Executor

/**
 * Holds this app's installation, read from the "mlkit_installation" settings (id, refreshToken,
 * apiKey, baseUrl, authToken, expiry), and the client that refreshes its auth token.
 */
class InstallationManager(context: Context, logger: EventLogger) {
    @JvmField val executor: Executor = BackgroundExecutor.INSTANCE
    private val prefs = context.getSharedPreferences("mlkit_installation", Context.MODE_PRIVATE)
    @JvmField val client = InstallationsClient(
        logger,
        InstallationsClient.Options(prefs.getString("apiKey", "")!!),
        InstallationState(prefs.getString("id", null)?.let(::InstallationId), prefs.getString("refreshToken", null), prefs.getString("authToken", null), prefs.getLong("expiry", 0L)),
        prefs.getString("baseUrl", "http://localhost:8080")!!
    )

    /** Stores the client's current auth token and expiry. */
    fun save() {
        prefs.edit().putString("authToken", client.state.authToken).putLong("expiry", client.state.expiry).apply()
    }

    companion object {
        /** A token that expires within this many ms is refreshed. */
        @JvmField val INTERVAL = 300_000L
    }
}
