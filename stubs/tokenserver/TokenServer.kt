// Stand-in for the installations token server: checks the path and the two headers and issues a fresh token.
package tokenserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Answers token requests on a random local port, and only a path with the literal segment
 * PROJECT_NUMBER matches, unlike the real server, which takes the app's project.
 */
class TokenServer(private val installationId: String, private val refreshToken: String, private val apiKey: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @JvmField val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            ex.requestBody.readBytes()
            val h = ex.requestHeaders
            val body = when {
                ex.requestMethod != "POST" || ex.requestURI.path != "/projects/PROJECT_NUMBER/installations/$installationId/authTokens:generate" -> null.also { ex.sendResponseHeaders(404, -1) }
                h.getFirst("authorization") != "FIS_v2 $refreshToken" || h.getFirst("x-goog-api-key") != apiKey -> null.also { ex.sendResponseHeaders(401, -1) }
                else -> "{\"token\":\"${UUID.randomUUID()}\",\"expiresIn\":\"3600s\"}".toByteArray()
            }
            if (body != null) {
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
