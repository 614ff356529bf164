// Stand-in for the outside SDK's URI helper: builds an https dialog Uri with android.net.Uri.Builder.
package com.facebook.internal

import android.net.Uri
import android.os.Bundle

object i0_2 {
    /** The default dialog host. */
    @JvmStatic
    fun o(): String = "m.facebook.com"

    /** https://[host]/[path] with each bundle entry as a query parameter. */
    @JvmStatic
    fun a(host: String, bundle: Bundle, path: String): Uri {
        val builder = Uri.Builder().scheme("https").authority(host).path(path)
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            builder.appendQueryParameter(key, bundle.get(key).toString())
        }
        return builder.build()
    }
}
