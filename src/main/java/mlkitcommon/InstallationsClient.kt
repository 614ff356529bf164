package mlkitcommon

import android.util.Log
import http.HeaderSet
import logging.EventLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Talks to the installations token server at baseUrl (a setting) for the installation in state. */
class InstallationsClient(
    @JvmField val logger: EventLogger,
    @JvmField val options: Options,
    @JvmField var state: InstallationState,
    @JvmField var baseUrl: String
) {
    class Options(@JvmField val apiKey: String)

    /** POSTs body with the headers; returns the response body, or null when the request fails or is refused. */
    fun post(headers: HeaderSet, url: String, body: String, timer: OperationTimer, requestTimer: OperationTimer): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            for (i in headers.values.indices step 2) conn.setRequestProperty(headers.values[i], headers.values[i + 1])
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode / 100 == 2) conn.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        Log.e("MLKitFbInstsRestClient", "request to <$url> failed", e)
        null
    }
}
