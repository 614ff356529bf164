/*
 * Resolves an installation id on the background executor. The task reads the id stored under the
 * options' name, and when none exists it makes a random UUID and stores it.
 */
package logging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import runtime.BackgroundExecutor
import java.util.UUID

/**
 * The id kept for an installation name in the app's SharedPreferences, made on first use.
 */
class InstallationIdProvider(context: Context, options: InstallationOptions) {
    @JvmField
    val id: Task<String> = Tasks.call(BackgroundExecutor.INSTANCE) {
        val prefs = context.getSharedPreferences("installation_ids", Context.MODE_PRIVATE)
        prefs.getString(options.name, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(options.name, it).apply() }
    }
}

/**
 * The options carry only the installation name, which is the preferences key; build them with
 * forName(name).build().
 */
class InstallationOptions private constructor(@JvmField val name: String) {
    class Builder(private val name: String) {
        fun build() = InstallationOptions(name)
    }

    companion object {
        @JvmStatic
        fun forName(name: String) = Builder(name)
    }
}
