/*
 * Runs a localhost HTTP server through which web pages from allowed origins can read the app's
 * build number or ask for a tool build to be installed. Each request goes through the rate
 * limiter, then the origin check, and is then routed: OPTIONS preflight, GET /version, GET
 * /install/<type>/<build>, then the extensions, and finally 404. An install request first checks
 * the tool manager's model for a matching channel, then searches the available-tools feed. On a
 * match it switches the shared UI state to an install prompt. The server starts in the constructor
 * and stops in close().
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import java.io.Closeable

class Webserver(
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val uiGlobalState: UIGlobalState,
    private val rateLimiter: RateLimiter,
    port: Int = 52829,
    private val extensions: List<WebserverExtension> = emptyList(),
) : NanoHTTPD("localhost", port), Closeable {

    init {
        try {
            // The second argument is NanoHTTPD's daemon flag. A failure is only logged, so
            // construction still succeeds but nothing listens on the port.
            start(SOCKET_READ_TIMEOUT, false)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to create built-in webserver")
        }
    }

    override fun serve(session: IHTTPSession): Response {
        // Rate limiting runs before every other check, so requests with rejected origins are also
        // answered here with 429 once the limiter refuses.
        if (!rateLimiter.ensureRateLimit()) {
            return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, MIME_PLAINTEXT, "Too many requests")
        }

        val origin = session.headers["origin"]

        // A request with no Origin header also fails here, so clients that send no Origin get 403.
        if (!isValidOrigin(origin)) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden")
        }

        Logger.debug("Serving ${session.method.name} ${session.uri}")

        // CORS preflight gets an empty 204 carrying the allow headers.
        if (session.method == Method.OPTIONS) {
            return addCORS(newFixedLengthResponse(Response.Status.NO_CONTENT, "", ""), origin)
        } else if (session.method == Method.GET && session.uri == "/version") {
            return addCORS(
                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    """{"build":"${Build.buildNumber}"}"""
                ), session.headers["origin"]
            )
        } else {
            val path = session.uri?.split('/')

            // For example, "/install/foo/123" splits into ["", "install", "foo", "123"]. A
            // trailing slash gives five parts, so that request skips this branch and goes to the
            // extensions.
            if (session.method == Method.GET && path != null && path.size == 4 && path[0] == "" && path[1] == "install") {
                val applicationType = ApplicationType(path[2])
                val buildNumber = BuildNumber(path[3])
                val installedChannel = toolManager.model.value.values.firstOrNull {
                    it.tool.toolId == applicationType && it.tool.buildNumber == buildNumber
                }

                // An Installing channel answers 409, and any other matching channel answers 200
                // with no prompt.
                if (installedChannel is ChannelState.Installing) {
                    Logger.info("Requested application and build is already installing: $applicationType $buildNumber")
                    return addCORS(
                        newFixedLengthResponse(Response.Status.CONFLICT, MIME_PLAINTEXT, "Busy"),
                        session.headers["origin"]
                    )
                } else if (installedChannel != null) {
                    Logger.info("Requested application and build is already installed: $applicationType $buildNumber")
                    return addCORS(newFixedLengthResponse("OK"), session.headers["origin"])
                }

                val newBuild = findAvailableTool(applicationType, buildNumber)
                if (newBuild != null) {
                    Logger.info("Prompt user to install $newBuild")

                    // Only the Normal state is replaced, so an open modal is never overwritten.
                    // The state read afterwards decides between 200 and 409.
                    uiGlobalState.updateState {
                        if (it is UIModalState.Normal) UIModalState.FeedjetItem(newBuild) else it
                    }

                    return if (uiGlobalState.state.value is UIModalState.FeedjetItem) {
                        addCORS(
                            newFixedLengthResponse("OK"),
                            session.headers["origin"]
                        )
                    } else {
                        Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")

                        addCORS(
                            newFixedLengthResponse(Response.Status.CONFLICT, MIME_PLAINTEXT, "Busy"),
                            session.headers["origin"]
                        )
                    }
                } else {
                    Logger.warn("Requested application and build not found: $applicationType $buildNumber")
                }
            }

            // Install requests with no matching build, and every other path, reach this point. The
            // first extension that returns a non-null response wins, otherwise the reply is 404.
            return extensions.firstNotNullOfOrNull { it.tryProcessSession(session) }
                ?: addCORS(
                    newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found"),
                    session.headers["origin"]
                )
        }
    }

    private fun findAvailableTool(applicationType: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
        // The return inside these inline forEach loops leaves the whole function, so the first
        // version and build whose id equals buildNumber is used.
        availableTools.value.tools[applicationType]?.let { tool ->
            tool.versions.forEach { toolVersion ->
                toolVersion.builds.forEach { b ->
                    if (b.id == buildNumber) {
                        return ToolBuild(tool.tool, toolVersion.version, b)
                    }
                }
            }
        }

        return null
    }

    /**
     * Check that the origin is a known, trusted site.
     */
    private fun isValidOrigin(origin: String?): Boolean {
        if (origin == null || !origin.startsWith("https://")) {
            return false
        }

        return origin.endsWith(".toolbox.app")
                || origin.endsWith(".jetbrains.com")
                || origin.endsWith(".intellij.net")
                || origin == "https://toolbox.app"
                || origin == "https://jetbrains.com"
    }

    private fun addCORS(
        response: Response,
        origin: String?
    ): Response {
        // In serve the origin has already passed this check, so the headers are added there.
        if (isValidOrigin(origin)) {
            response.addHeader("Access-Control-Allow-Origin", origin)
            response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        }
        return response
    }

    override fun close() {
        stop()
    }
}
