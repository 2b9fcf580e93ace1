/*
 * Sends an update notification as JSON to a local server whose address and token come from a
 * channel's VM options, and returns the parsed reply or null. postNotificationToIntelliJServer
 * resolves the address, builds a single-use OkHttp client and request, then runs the call and
 * reads the body inside runInterruptible. Each call, response and body is tied to the coroutine
 * through bindCancellation, so cancelling the coroutine cancels or closes it.
 * coroutineScopeWithRelease then runs every registered release action in reverse order when the
 * work ends. Log and header text comes from string lists built once by decodeStrings.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Each list is read by index, so its order is the order in which its decodeStrings calls append
 * strings.
 */
private val decodedStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 3, 103, intArrayOf(107, 76, 59, 26, 90, 36, 88), this)
  decodeStrings("", 26, 68, intArrayOf(107, 76, 59, 26, 90, 36, 88), this)
}

private val postStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 4, 23, intArrayOf(115, 75, 76, 96, 67, 31, 114), this)
  decodeStrings("", 15, 98, intArrayOf(115, 75, 76, 96, 67, 31, 114), this)
}

private val requestFailedStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 4, 2, intArrayOf(1, 2, 72, 40, 19, 3, 126), this)
}

private val responseFailedStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 12, 13, intArrayOf(127, 13, 11, 30, 95, 93, 96), this)
}

private val badStatusStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 2, 116, intArrayOf(123, 41, 31, 55, 105, 51, 67), this)
}

private val noBodyStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 4, 51, intArrayOf(69, 75, 103, 36, 77, 106, 98), this)
}

private val receivedStrings: List<String> = ArrayList<String>().apply {
  decodeStrings("", 4, 88, intArrayOf(116, 6, 63, 59, 70, 70, 52), this)
}

private val releaseFailedMessage: String = decodeString(32, "", intArrayOf(82, 101, 74, 102, 65, 126, 3))

/**
 * Describes a [LocalFeedItem] by its channel id, name and build for log messages.
 */
internal fun LocalFeedItem.toDebugMessage(): String = channelId + decodedStrings[1] + feedItem.name + decodedStrings[0] + feedItem.build

/**
 * Returns null if any of these fail: the settings cannot be read, the token or port-file property
 * is missing or blank, or the file does not hold a port. The endpoint is a fixed prefix followed
 * by the port number.
 */
private fun parseIntelliJLocalAddress(local: LocalFeedItem): Pair</*endpoint*/String, /*token*/String>? {
  val vmOptions = runCatching {
    IntelliJSettings.getChannelVmOptions(local)
  }.getOrElse {
    return null
  }

  val token = vmOptions.getSystemProperty(decodedStrings[4])
    ?.takeIf { it.isNotBlank() } ?: return null

  val portFile = vmOptions.getSystemProperty(decodedStrings[2])
    ?.takeIf { it.isNotBlank() } ?: return null

  // The `return null` inside runCatching leaves the whole function. A file holding " 63342\n" is
  // trimmed to 63342 and accepted, while 80 or 70000 gives null.
  val port = runCatching {
    Files.readString(Path.of(portFile), Charsets.UTF_8).trim().toInt()
      .takeIf { it in 100..65535 }
      ?: return null
  }.getOrElse {
    return null
  }

  return Pair(decodedStrings[5] + port, token)
}

/**
 * Posts a [data] JSON to an [LocalFeedItem] server under a given [path].
 *
 * @return The [IntelliJApiUpdateNotificationResponse] returned by the
 * [LocalFeedItem] server, `null` if it could not be obtained.
 */
internal suspend fun postNotificationToIntelliJServer(
  local: LocalFeedItem,
  path: String,
  data: IntelliJApiUpdateNotification,
): IntelliJApiUpdateNotificationResponse? = coroutineScopeWithRelease {
  // Parse out the address and token of the local server.
  val (endpoint, token) = parseIntelliJLocalAddress(local) ?: return@coroutineScopeWithRelease null
  val data1 = local.toDebugMessage()
  Logger.info(
    postStrings[7] + data1 + postStrings[9] + endpoint + postStrings[12] + path + postStrings[3] + data
  )

  // A new client is built for each post. With heartbeatMillis 5000 the read timeout is 10000 ms.
  // Without a call timeout, a long reply is limited only by the gap between reads. A refused
  // connection is not retried.
  val client = OkHttpClient.Builder()
    // Read timeout is twice the heartbeat interval.
    .readTimeout(data.heartbeatMillis * 2L, TimeUnit.MILLISECONDS)
    .connectTimeout(1, TimeUnit.SECONDS)
    .callTimeout(Duration.ZERO) // No overall call timeout.
    .protocols(listOf(Protocol.HTTP_1_1))
    .retryOnConnectionFailure(false)
    .build()

  val contentType = postStrings[11].toMediaType()
  val body = jsonxPrettyPrinted.encodeToString(IntelliJApiUpdateNotification.serializer(), data).toRequestBody(contentType)
  // The token follows a fixed prefix in a header value, and the URL is the endpoint, a fixed
  // separator and then path.
  val request = Request.Builder()
    .post(body)
    .header(postStrings[1], postStrings[4] + token)
    .header(postStrings[5], postStrings[2])
    .header(postStrings[10], Build.userAgent)
    .header(postStrings[13], postStrings[8])
    .url(endpoint + postStrings[6] + path)
    .build()

  val call = client.newCall(request)
  // The call is bound before execute so that cancelling the coroutine aborts a blocked execute.
  // runInterruptible also interrupts the thread. Any exception becomes a logged null, which ends
  // the function with null.
  bindCancellation(call)
  val response = runInterruptible {
    try { call.execute() } catch (e: Throwable) {
      val message = e.message
      val message2 = requestFailedStrings[0] + local.toDebugMessage() + requestFailedStrings[1] + endpoint + requestFailedStrings[2] + message
      Logger.info { message2 }
      Logger.debug(e) { message2 }
      null
    }
  } ?: return@coroutineScopeWithRelease null

  // Response is Closeable, so this overload closes it on cancellation and at release. yield lets a
  // pending cancellation take effect before the body is read.
  bindCancellation(response)
  yield()

  return@coroutineScopeWithRelease runInterruptible {
    try {
      // Only status 200 is accepted. Any other code is logged with its message and gives null.
      if (response.code != 200) {
        Logger.warn {
          badStatusStrings[1] + local.toDebugMessage() + badStatusStrings[2] + endpoint + badStatusStrings[0] + response.code + " " + response.message
        }
        null
      } else {
        val body = response.body
        if (body == null) {
          Logger.warn {
            noBodyStrings[0] + local.toDebugMessage() + noBodyStrings[1] + endpoint
          }
          null
        } else {
          // Binding the body means cancellation closes the stream, which unblocks a read inside
          // readResponseString.
          this@coroutineScopeWithRelease.bindCancellation(body)
          // A null from readResponseString skips decoding and logging. A decoding error is caught
          // below.
          this@coroutineScopeWithRelease.readResponseString(body.byteStream())
            ?.let { jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), it) }
            ?.also { Logger.info { receivedStrings[0] + local.toDebugMessage() + receivedStrings[2] + endpoint + receivedStrings[1] + it } }
        }
      }
    } catch (e: Throwable) {
      // Every exception raised while checking the status or reading and decoding the body is
      // logged and turned into null.
      val message = e.message
      val message2 = responseFailedStrings[2] + local.toDebugMessage() + responseFailedStrings[1] + endpoint + responseFailedStrings[0] + message
      Logger.info { message2 }
      Logger.debug(e) { message2 }
      null
    }
  }
}

/**
 * @return `null` if the server closes the socket, the thread is interrupted
 * or the coroutine in which the operation is running is cancelled.
 */
internal fun CoroutineScope.readResponseString(stream: InputStream): String? {
  var b: Int
  // Reads one byte at a time and skips spaces (byte 32). Interruption and scope activity are
  // checked before each read. For input "  {…" two spaces are dropped and the loop stops at '{'.
  while (true) {
    // Wait until there's something to read.
    if (Thread.currentThread().isInterrupted || !isActive) return null
    b = stream.read()
    // End of stream before any non-space byte means the server closed the connection.
    if (b < 0) return null
    if (b != 32) break // Leading spaces are skipped.
  }
  // Go into deep blocking read.
  if (Thread.currentThread().isInterrupted || !isActive) return null
  val output = ByteArrayOutputStream()
  output.write(b)
  stream.copyTo(output)
  return output.toByteArray().toString(Charsets.UTF_8)
}

private fun ReleasingCoroutineScope.releaseFinally(job: Job) {
  releaseFinally { job.cancelAndJoin() }
}

/**
 * Call is not Closeable, so calls use cancel both when the coroutine is cancelled and at release.
 */
private fun <T : Call> ReleasingCoroutineScope.bindCancellation(call: T) {
  bindCancellation { call.cancel() }
  releaseFinally { call.cancel() }
}

private fun ReleasingCoroutineScope.bindCancellation(call: Closeable) {
  bindCancellation { call.close() }
  releaseFinally { call.close() }
}

/**
 * The child coroutine suspends until it is cancelled. This happens either by cancellation of the
 * surrounding scope or by cancelAndJoin at release, and either way cancel runs.
 */
private fun ReleasingCoroutineScope.bindCancellation(cancel: () -> Unit) {
  // Child job that runs the action once it is cancelled.
  val childJob = launch {
    suspendCancellableCoroutine<Unit> {
      it.invokeOnCancellation { cancel.invoke() }
    }
  }
  // Without this release, the suspended child would keep coroutineScope from ever completing.
  releaseFinally(childJob)
}

/**
 * Runs [action] in a new coroutine scope; the actions registered through
 * [ReleasingCoroutineScope.releaseFinally] run afterwards in reverse order.
 */
private suspend fun <T> coroutineScopeWithRelease(action: suspend ReleasingCoroutineScope.() -> T): T = coroutineScope {
  // Actions are stored in the order they are registered.
  val releases = ArrayList<suspend () -> Unit>()
  // Delegation to the outer scope makes coroutines launched through newScope children of it.
  val newScope = object : ReleasingCoroutineScope, CoroutineScope by this@coroutineScope {
    override fun releaseFinally(action: suspend () -> Unit) {
      releases.add(action)
    }
  }
  // The finally block also runs after an early return or exception. Reverse order closes the body
  // before the response and cancels the response before the call.
  try {
    newScope.action()
  } finally {
    for (release in releases.reversed()) {
      try {
        release()
      } catch (t: Throwable) {
        Logger.debug(t) { releaseFailedMessage + t.message }
      }
    }
  }
}

/** Decodes a run of length-prefixed encoded strings and appends them to [into]. */
private fun decodeStrings(encoded: String, firstLength: Int, key: Int, mask: IntArray, into: MutableList<String>) {
  // The first piece starts at 0 and is firstLength characters long. The character right after each
  // piece gives the next length. With firstLength 3, characters 0–2 form a piece, and the code of
  // character 3 gives the length of the piece that starts at 4.
  var length = firstLength
  var index = -1
  while (true) {
    index++
    into.add(decodeString(key, encoded.substring(index, index + length), mask))
    index += length
    if (index >= encoded.length) break
    length = encoded[index].code
  }
}

/**
 * Each character is XORed with key XOR mask[i % 7]. A one-character string is first XORed with
 * mask[6] as well. The result is interned.
 */
private fun decodeString(key: Int, encoded: String, mask: IntArray): String {
  val chars = encoded.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor mask[6]).toChar()
  }
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
  }
  return String(chars).intern()
}
