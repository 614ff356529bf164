package availability

import android.content.Context
import android.content.pm.PackageManager

/** Checks the installed Play services package against a client's minimum version. */
class Availability {
    /** Play services status numbers: 0 success, 1 services missing, 2 update required. */
    fun getStatus(minApkVersion: Int, context: Context): Int = try {
        @Suppress("DEPRECATION")
        if (context.packageManager.getPackageInfo("com.google.android.gms", 0).versionCode >= minApkVersion) 0 else 2
    } catch (e: PackageManager.NameNotFoundException) {
        1
    }

    companion object {
        @JvmField
        val INSTANCE = Availability()
    }
}
