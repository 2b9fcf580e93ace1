/*
 * Checks how progress reaches a page. Events are fed through EducationalProgressManager into the
 * websocket receiver that EducationalWebsocketProgressClientFactory creates for session s1. Only
 * events reported for s1 between connected() and disconnected() are forwarded. Events sent before
 * connecting, for another session, or after disconnecting produce no frame, so exactly one JSON
 * frame arrives.
 */
package com.jetbrains.toolbox.educational.progress

import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class EducationalProgressTest {
  /**
   * Keeps each sent message in order instead of writing to a socket.
   */
  private class RecordingOutlet : WebsocketOutlet {
    val sent = mutableListOf<String>()
    override fun send(message: String) {
      sent += message
    }
  }

  @Test
  fun `progress reaches the page connected under the session only while it is connected`() {
    val manager = EducationalProgressManager()
    val factory = EducationalWebsocketProgressClientFactory(manager)
    val outlet = RecordingOutlet()
    // The session id appears both in the URI query and in the parsed parameter map, and the
    // factory must return a receiver for it.
    val receiver = factory.get(URI("/educationalProgress?sessionId=s1"), mapOf("sessionId" to listOf("s1")), outlet)!!

    manager.reportProgress(SessionId("s1"), ProgressEvent.Started)
    receiver.connected()
    manager.reportProgress(SessionId("s1"), ProgressEvent.Error(ProgressEvent.ErrorKind.ToolNotFound))
    manager.reportProgress(SessionId("other"), ProgressEvent.Finished)
    receiver.disconnected()
    manager.reportProgress(SessionId("s1"), ProgressEvent.Finished)

    assertEquals(1, outlet.sent.size)
    val frame = Json.parseToJsonElement(outlet.sent.single()).jsonObject
    // The frame names the event type in "type" and the error kind in "kind".
    assertEquals("Error", frame["type"]!!.jsonPrimitive.content)
    assertEquals("ToolNotFound", frame["kind"]!!.jsonPrimitive.content)
  }
}
