/*
 * Runs an HTTP server on localhost that lets approved web origins read the app's build number and
 * ask the app to show an install prompt for a given build. Every request must first pass the rate
 * limiter and an HTTPS origin check before it is routed. OPTIONS gets an empty preflight reply,
 * GET /version returns JSON, and GET /install/<type>/<build> checks the tool manager's channels,
 * then the available tools, and finally swaps the shared UI state to show the prompt. The server
 * starts in the constructor and stops on close.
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
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.Closeable
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/** Built-in webserver to receive requests from the web browser. */
class Webserver(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val uiGlobalState: UIGlobalState,
  private val rateLimiter: RateLimiter,
  port: Int = 52829
) : NanoHTTPD("localhost", port), Closeable {
  init {
    // Socket read timeout of 5 seconds, non-daemon server thread
    try {
      // If start throws, the error is only logged, so construction still succeeds and the object
      // simply never serves requests.
      start(5000, false)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to create built-in webserver")
    }
  }

  override fun serve(session: IHTTPSession): Response {
    // This runs before the origin check, so a throttled reply carries no CORS headers.
    if (!rateLimiter.ensureRateLimit()) {
      return newFixedLengthResponse(Status.TOO_MANY_REQUESTS, "text/plain", "Too many requests")
    }

    val origin = session.headers["origin"]
    // A request with no Origin header fails here as well and gets 403.
    if (!isValidOrigin(origin)) {
      return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Forbidden")
    }

    Logger.debug("Serving ${session.method.name} ${session.uri}")

    // Typical CORS preflight flow
    if (session.method == Method.OPTIONS) {
      val response = newFixedLengthResponse(Status.NO_CONTENT, "", "")
      return addCORS(response, origin)
    }

    if (session.method == Method.GET && session.uri == "/version") {
      val response =
        newFixedLengthResponse(Status.OK, "application/json", """{"build":"${Build.BuildNumber}"}""")
      return addCORS(response, session.headers["origin"])
    }

    // For example, "/install/idea/241.1" splits into "", "install", "idea" and "241.1", which is
    // four parts. A trailing slash adds a fifth empty part, so that request falls through to 404.
    val path = session.uri?.split('/')
    if (
      session.method == Method.GET &&
        path != null &&
        path.size == 4 &&
        path[0] == "" && // we're expecting /install/<applicationType>/<buildNumber>
        path[1] == "install"
    ) {
      val applicationType = ApplicationType(path[2])
      val buildNumber = BuildNumber(path[3])

      // First, check if the application and build is already installed or being installed
      val channelState = toolManager.model.value.values.firstOrNull {
        it.tool.toolId == applicationType && it.tool.buildNumber == buildNumber
      }
      if (channelState is ChannelState.Installing) {
        Logger.info("Requested application and build is already installing: ${applicationType} ${buildNumber}")
        val response = newFixedLengthResponse(Status.CONFLICT, "text/plain", "Busy")
        return addCORS(response, session.headers["origin"])
      } else if (channelState != null) {
        Logger.info("Requested application and build is already installed: ${applicationType} ${buildNumber}")
        val response = newFixedLengthResponse("OK")
        return addCORS(response, session.headers["origin"])
      }

      // Then, check what is currently available in Toolbox
      val tool = findAvailableTool(applicationType, buildNumber)
      if (tool != null) {
        Logger.info("Prompt user to install ${tool}")
        // compareAndSet only succeeds from Normal, so a request that arrives while any other modal
        // is showing gets 409 and does not replace that modal.
        val response = if (uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(tool))) {
          val response = newFixedLengthResponse("OK")
          addCORS(response, session.headers["origin"])
        } else {
          Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")
          val response = newFixedLengthResponse(Status.CONFLICT, "text/plain", "Busy")
          addCORS(response, session.headers["origin"])
        }
        return response
      } else {
        // No return here, so control reaches the 404 reply below.
        Logger.warn("Requested application and build not found: ${applicationType} ${buildNumber}")
      }
    }

    val response = newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found")
    return addCORS(response, session.headers["origin"])
  }

  /**
   * Checks versions in order, then the builds inside each one, and returns the first build whose
   * id matches, paired with its tool and version.
   */
  private fun findAvailableTool(applicationType: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
    val app = availableTools.value.tools[applicationType] ?: return null
    for (version in app.versions) {
      for (build in version.builds) {
        if (build.id == buildNumber) {
          return ToolBuild(app.tool, version.version, build)
        }
      }
    }
    return null
  }

  private fun isValidOrigin(origin: String?): Boolean {
    if (origin == null || !origin.startsWith("https://")) return false
    return origin.endsWith(".toolbox.app")
      || origin.endsWith(".jetbrains.com")
      || origin.endsWith(".intellij.net")
      || origin == "https://toolbox.app"
      || origin == "https://jetbrains.com"
  }

  private fun addCORS(response: Response, origin: String?): Response {
    // serve already rejected invalid origins, so on the paths that reach this call the headers are
    // added.
    if (isValidOrigin(origin)) {
      response.addHeader("Access-Control-Allow-Origin", origin)
      response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
    }
    return response
  }

  override fun close() {
    // Implementing Closeable lets the server be shut down through use or any other close-based
    // cleanup.
    stop()
  }
}
