package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Serves the course pages' progress sockets: `ws://localhost:<progressPort>/educationalProgress?sessionId=<id>`
 * (the port is the one `/educationalInfo` reports). A connection is registered under its session
 * while it is open; one without a session id is refused.
 */
class EducationalWebsocketProgressClientFactory(
  private val educationalProgressManager: EducationalProgressManager,
) : WebsocketClientFactory {
  override val path = "/educationalProgress"

  override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
    val sessionId = SessionId.from(queryParams["sessionId"]?.firstOrNull())
    if (sessionId == SessionId.NULL) {
      Logger.warn("Educational progress client connected without sessionId")
      return null
    }
    val handle = EducationalProgressConnectionHandle(outlet)
    return object : WebsocketReceiver {
      override fun connected() {
        educationalProgressManager.addSession(sessionId, handle)
      }

      // The socket only carries progress to the page; what the page sends is logged and dropped.
      override fun receive(message: String) {
        Logger.debug("Ignoring message from educational progress client $sessionId")
      }

      override fun disconnected() {
        educationalProgressManager.removeSession(sessionId, handle)
      }
    }
  }
}
