package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Carries the TBE test commands over the built-in web server: `POST /tbe-test-access` with a
 * [TbeAccessCommand] as JSON answers with the executor's [TbeAccessCommandResult] as JSON.
 */
class TbeTestAccessWebserverExtension(private val commandExecutor: TbeTestCommandExecutor) : WebserverExtension {
  override fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
    if (session.method != NanoHTTPD.Method.POST || session.uri != "/tbe-test-access") return null

    // The body as sent, whatever content type the client names.
    val body = session.inputStream.readNBytes(session.headers["content-length"]?.toIntOrNull() ?: 0).decodeToString()
    val command = try {
      Json.decodeFromString(TbeAccessCommand.serializer(), body)
    }
    catch (e: SerializationException) {
      Logger.warn(e) { "Not a TBE test command: $body" }
      return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.message)
    }
    // The request thread waits for the command; a command the executor has no answer for is not found.
    val result = runBlocking(Dispatchers.IO) { commandExecutor.execute(command) } ?: return null
    return NanoHTTPD.newFixedLengthResponse(
      NanoHTTPD.Response.Status.OK,
      "application/json",
      Json.encodeToString(TbeAccessCommandResult.serializer(), result),
    )
  }
}
