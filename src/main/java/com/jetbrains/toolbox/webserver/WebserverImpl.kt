/*
 * Runs a localhost HTTP server on NanoHTTPD that reports the app's build and lets web pages with
 * an approved origin ask it to install a specific tool build. Every request in serve passes a rate
 * limit and an origin check first. It is then routed to preflight, version, install, and finally
 * the extensions, with 404 if none answers. The install route reads the tool manager's model,
 * queries the available builds, and may switch the shared UI state to an install prompt.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import fi.iki.elonen.NanoHTTPD
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class WebserverImpl(
    private val toolManager: ToolManager,
    private val availableTools: AvailableToolsFacade,
    private val uiGlobalState: UIGlobalState,
    private val rateLimiter: RateLimiter,
    port: Int,
    private val extensions: List<WebserverExtension>
) : NanoHTTPD("localhost", port), Webserver, Closeable {

    init {
        try {
            // The second argument makes the listener thread non-daemon. A bind failure is logged,
            // not thrown, so the object is still built even though no server is listening.
            start(SOCKET_READ_TIMEOUT, false)
            Logger.debug { "Webserver initialized on port $port" }
        } catch (t: Throwable) {
            Logger.error(t) { "Failed to create built-in webserver" }
        }
    }

    override fun serve(session: IHTTPSession): Response {
        // This runs before the origin check, so requests from any origin go through the limiter.
        if (!rateLimiter.ensureRateLimit()) {
            return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, "text/plain", "Too many requests")
        }

        val origin = session.headers["origin"]
        // A missing Origin header also fails here, so a client that sends none gets 403 on every
        // route.
        if (!isValidOrigin(origin)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
        }

        Logger.debug { "Serving ${session.method.name} ${session.uri}" }

        if (session.method == Method.OPTIONS) {
            // A preflight on any path gets an empty 204 with the CORS headers.
            return newFixedLengthResponse(Response.Status.NO_CONTENT, "", "").addCORS(origin)
        } else if (session.method == Method.GET && session.uri == "/version") {
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/json",
                """{"build":"${Build.buildNumber}"}"""
            ).addCORS(origin)
        } else {
            // For "/install/foo/123" the split gives ["", "install", "foo", "123"]. A trailing
            // slash gives five parts, so the request falls through to the extensions.
            val path = session.uri?.split('/')
            if (session.method == Method.GET && path?.size == 4 && path[0] == "" && path[1] == "install") {
                val applicationType = ApplicationType(path[2])
                val buildNumber = BuildNumber(path[3])

                // Any channel state with the same tool id and build matches. Only Installing
                // counts as busy, and every other state counts as already installed.
                val existingTool = toolManager.model.value.values.find {
                    it.tool.toolId == applicationType && it.tool.buildNumber == buildNumber
                }

                if (existingTool is ChannelState.Installing) {
                    Logger.info { "Requested application and build is already installing: $applicationType $buildNumber" }
                    return newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy").addCORS(origin)
                }

                if (existingTool != null) {
                    Logger.info { "Requested application and build is already installed: $applicationType $buildNumber" }
                    return newFixedLengthResponse("OK").addCORS(origin)
                }

                // This blocks the NanoHTTPD request thread until the build query finishes.
                val toolBuild = runBlocking(Dispatchers.IO) { findAvailableTool(applicationType, buildNumber) }
                if (toolBuild != null) {
                    Logger.info { "Prompt user to install $toolBuild" }
                    // Only switch to the install prompt when the UI is idle
                    uiGlobalState.updateState {
                        if (it is UIModalState.Normal) UIModalState.FeedjetItem(toolBuild) else it
                    }
                    // The state is read back after the update, so OK is returned whenever it now
                    // holds a FeedjetItem, even one that was already shown before this request.
                    return if (uiGlobalState.state.value is UIModalState.FeedjetItem) {
                        newFixedLengthResponse("OK").addCORS(origin)
                    } else {
                        Logger.error { "UI is not in the normal state: ${uiGlobalState.state.value}" }
                        newFixedLengthResponse(Response.Status.CONFLICT, "text/plain", "Busy").addCORS(origin)
                    }
                } else {
                    // Nothing is returned here, so an unknown build falls through to the
                    // extensions and then to 404.
                    Logger.warn { "Requested application and build not found: $applicationType $buildNumber" }
                }
            }

            // Extensions are tried in list order, and the first non-null response wins.
            val extensionResponse = extensions.firstNotNullOfOrNull { it.tryProcessSession(session) }
            if (extensionResponse != null) {
                return extensionResponse.addCORS(origin)
            }

            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found").addCORS(origin)
        }

    }

    /**
     * No matching build gives null, treated as not found.
     */
    private suspend fun findAvailableTool(applicationType: ApplicationType, buildNumber: BuildNumber): ToolBuild? =
        availableTools.builds.queryBuildOrNull(BuildPredicate.Single.Specific(applicationType, buildNumber))

    private fun isValidOrigin(origin: String?): Boolean {
        // Only https origins pass. The two bare hosts must match exactly, and the others match by
        // suffix.
        return origin != null && origin.startsWith("https://") && (origin.endsWith(".toolbox.app")
                || origin.endsWith(".jetbrains.com")
                || origin.endsWith(".intellij.net")
                || origin == "https://toolbox.app"
                || origin == "https://jetbrains.com"
                || origin.endsWith(".academy.labs.jb.gg"))
    }

    private fun Response.addCORS(origin: String?): Response {
        // serve has already checked the origin, so every response that reaches this call gets
        // these headers.
        if (isValidOrigin(origin)) {
            addHeader("Access-Control-Allow-Origin", origin)
            addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
            addHeader("Access-Control-Allow-Headers", "Content-Type")
        }
        return this
    }

    override fun close() {
        // This stops the listener started in init.
        stop()
    }

}
