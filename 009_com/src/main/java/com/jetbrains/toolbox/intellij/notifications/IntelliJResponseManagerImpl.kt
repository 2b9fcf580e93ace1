/*
 * Sends a notification as JSON over HTTP POST to a running IDE's local server and decodes the
 * IDE's JSON reply. The address and token are looked up for the tool instance. `connect` runs a
 * per-call client built by `buildCall` from the shared client. The body is read through
 * `readResponseString`, which skips leading spaces. Every failure is logged and returned as null,
 * except coroutine cancellation, which is rethrown.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.tinylog.kotlin.Logger

/**
 * Posts notifications to the local HTTP servers of running IDEs and parses their responses.
 */
class IntelliJResponseManagerImpl(private val intellijAddressParser: IntelliJLocalAddressInfoProvider) : IntelliJResponseManager {
  /**
   * Base client that `buildCall` derives each request's client from. It uses a one-second connect
   * timeout, HTTP/1.1 only and no retry, so an IDE that is not listening fails fast.
   */
  private val httpClient = OkHttpClient.Builder()
    .connectTimeout(1.toDuration(DurationUnit.SECONDS))
    .callTimeout(Duration.ZERO)
    .protocols(listOf(Protocol.HTTP_1_1))
    .retryOnConnectionFailure(false)
    .build()

  /**
   * Unknown keys in the IDE's reply are ignored instead of failing decoding. Fields left at their
   * default values are still sent in the request.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
  }

  override suspend fun postNotificationToIntelliJServer(
    toolInstance: ToolInstance,
    path: String,
    data: IntelliJApiNotification
  ): IntelliJNotificationApiResponse? {
    // A null address ends the call with a null result before anything is logged or sent.
    val address = intellijAddressParser.fromDefaultVmoptions(toolInstance)
                  ?: return null // no specified address - it's okay

    var ideUrl = address.baseUrl
    Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path, $data")
    // `connect` has already logged the failure when it returns null.
    val response = connect(path, data, address) ?: return null
    return try {
      // Any status other than 200 closes the response and gives null.
      if (response.code != 200) {
        Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response code on $ideUrl: ${response.code} ${response.message}")
        response.close()
        return null
      }

      val body = response.body ?: run {
        Logger.warn("IDE ${toolInstance.channel.installationDirectory} has not returned a body in the response code on $ideUrl")
        return null
      }

      // `use` closes the source whether reading succeeds or throws.
      val responseString = body.source().use { readResponseString(it) } ?: return null

      // A malformed reply throws here and ends in the catch below.
      val r = json.decodeFromString<IntelliJNotificationApiResponse>(responseString)
      Logger.info("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $r")

      r
    }
    catch (e: Exception) {
      // Rethrows if this coroutine was cancelled, so cancellation is not turned into a plain null
      // result.
      currentCoroutineContext().ensureActive()
      Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: ${e.message}")
      null
    }
  }

  /**
   * Reads the contents of the response, skipping any leading spaces.
   */
  private suspend fun readResponseString(source: BufferedSource): String? {
    if (!currentCoroutineContext().isActive) return null

    // Each blocking byte read runs interruptibly on the IO dispatcher, so cancelling the coroutine
    // can break a long wait. The read timeout applies to each read, so spaces that keep arriving
    // hold the call open.
    var readChar = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }
    while (readChar == ' '.code) { // skip leading spaces
      if (!currentCoroutineContext().isActive) return null

      readChar = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }
    }

    // `readByte` returns a signed byte, so this rejects a first byte of 0x80 or above. End of
    // stream throws EOFException instead, which the caller catches.
    if (readChar < 0) return null

    if (!currentCoroutineContext().isActive) return null

    // Puts the first non-space byte back in front of the rest of the body. For example, "  {…}"
    // becomes "{…}".
    return "${readChar.toChar()}${source.readUtf8()}"
  }

  private suspend fun connect(path: String, data: IntelliJApiNotification, address: IntelliJLocalAddressInfo): Response? {
    return try {
      // For a path of "x", this posts to "<baseUrl>/api/toolbox/x" and suspends until the response
      // headers arrive.
      buildCall("${address.baseUrl}/api/toolbox/$path", data, address.token).await()
    }
    catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.info(e, "IDE not responded on ${address.baseUrl}")
      null
    }
  }

  /**
   * `newBuilder` shares the base client's pool and dispatcher, but sets a read timeout of twice
   * `heartbeatPeriod`, for example 20 s for a 10 s period. `Accept-Encoding: identity` keeps the
   * body uncompressed for byte-level reading.
   */
  private fun buildCall(url: String, data: IntelliJApiNotification, token: String) = httpClient
    .newBuilder()
    .readTimeout(data.heartbeatPeriod * 2)
    .connectTimeout(1.toDuration(DurationUnit.SECONDS))
    .callTimeout(Duration.ZERO)
    .protocols(listOf(Protocol.HTTP_1_1))
    .retryOnConnectionFailure(false)
    .build()
    .newCall(
      Request.Builder()
        .post(json.encodeToString(data).toRequestBody("application/json".toMediaType()))
        .header("Authorization", "toolbox $token")
        .header("Connection", "close")
        .header("User-Agent", Build.userAgent)
        .header("Accept-Encoding", "identity")
        .url(url)
        .build()
    )
}
