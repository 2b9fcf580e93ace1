/*
 * Adds an `/educationalInfo` endpoint to the built-in web server that returns the build number and
 * the server port as JSON. Any other request gets null, so it is left for other handlers.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class EducationalWebserverExtension(private val builtInServer: BuiltInServer) : WebserverExtension {
    override fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val method = session.method
        val uri = session.uri

        Logger.debug("tryProcessSession. method=$method, uri=$uri")

        // Only a GET to this exact path matches; a POST, or any other path, falls through to null.
        return if (method == NanoHTTPD.Method.GET && uri == "/educationalInfo") {
            createResponse(Info(Build.buildNumber.value, builtInServer.port))
        } else {
            null
        }
    }

    private fun createResponse(info: Info): NanoHTTPD.Response {
        val answer = Json.encodeToJsonElement(info).toString()
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", answer)
    }

    /**
     * The private constructor properties are still serialized, giving the JSON keys `build` and
     * `progressPort`.
     */
    @Serializable
    internal data class Info(
        private val build: String,
        private val progressPort: Int,
    )
}
