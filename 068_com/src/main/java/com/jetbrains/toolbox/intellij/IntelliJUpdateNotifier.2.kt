/*
 * Sends an update notification to a locally running IntelliJ-platform product over HTTP.
 * parseIntelliJLocalAddress reads a token and a port-file path from the channel's VM options and
 * builds the base URL. postNotificationToIntelliJServer then posts the JSON-encoded notification
 * with an OkHttp client, runs the call through NotificationCallExecutor and hands the response to
 * NotificationResponseHandler. All blocking work runs inside coroutineScopeWithRelease, which runs
 * its registered release actions in reverse order when the block ends. bindCancellation ties each
 * Call, Response or body to scope cancellation, so cancelling the coroutine aborts blocking I/O.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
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
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Built once when the file's top-level properties initialize; the indices read below must stay
 * inside its 7 slots.
 */
private val strings: Array<String> = decodeStringTable()

/**
 * Holds the header names and values, content type, URL separator and log fragments used by
 * postNotificationToIntelliJServer, in 15 slots indexed 0 to 14.
 */
private val postStrings: Array<String> = decodePostStringTable()

// Decodes the XOR-encoded string table, stored in two parts with different keys.
private fun decodeStringTable(): Array<String> {
    val table = Array(7) { "" }
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = '-'.code
    var key = 8
    var position = -1
    var lastPart = false
    while (true) {
        // Each chunk starts one position after its length character; the first chunk's length
        // comes from the initial chunkLength rather than from the data.
        position++
        table[index++] = decodeString(key, toXorChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            // The character just past a chunk gives the next chunk's length as its character code.
            chunkLength = encoded[position].code
            continue
        }
        // When the first part runs out, the loop switches once to the second part, with its own
        // starting length and key, and returns after that part is consumed.
        if (lastPart) {
            return table
        }
        lastPart = true
        encoded = ""
        length = encoded.length
        chunkLength = '\u001d'.code
        key = 98
        position = -1
    }
}

private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    // A one-character chunk gets an extra XOR with a per-file value before the general pass.
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 50).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        // The mask repeats every 7 characters and is combined with the key of the part being read.
        val mask = when (index % 7) {
            0 -> 115
            1 -> 65
            2 -> 16
            3 -> 36
            4 -> 6
            5 -> 47
            else -> 50
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    // Interning makes equal decoded strings share one instance.
    return String(cs).intern()
}

// Decodes the XOR-encoded string table used for the notification request, stored in two parts with different keys.
private fun decodePostStringTable(): Array<String> {
    val table = Array(15) { "" }
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = '\n'.code
    var key = 85
    var position = -1
    var lastPart = false
    while (true) {
        position++
        table[index++] = decodePostString(key, toPostXorChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = encoded[position].code
            continue
        }
        if (lastPart) {
            return table
        }
        lastPart = true
        encoded = ""
        length = encoded.length
        chunkLength = '\u0002'.code
        key = 80
        position = -1
    }
}

private fun toPostXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 20).toChar()
    }
    return cs
}

private fun decodePostString(key: Int, cs: CharArray): String {
    val length = cs.size
    var index = 0
    while (length > index) {
        val c = cs[index]
        val mask = when (index % 7) {
            0 -> 126
            1 -> 30
            2 -> 114
            3 -> 27
            4 -> 103
            5 -> 74
            else -> 20
        }
        cs[index] = (c.code xor (key xor mask)).toChar()
        index++
    }
    return String(cs).intern()
}

// Describes a local feed item in log messages.
internal fun LocalFeedItem.toDebugMessage(): String {
    // Joins the channel id, feed item name and build with separators from the table; this is the
    // item label used in every log line in these files.
    return "$channelId${strings[2]}${feedItem.name}${strings[1]}${feedItem.build}"
}

// Load the local IntelliJ server address from the channel's VM options when the product exposes one.
fun parseIntelliJLocalAddress(local: LocalFeedItem): IntelliJLocalAddressInfo? {
    // Only products with platform information are handled; any other product returns null without
    // reading VM options.
    if (local.feedItem.intelliJPlatform == null) {
        return null
    }

    // Any failure while reading the VM options gives null instead of propagating.
    val vmOptions = runCatching {
        IntelliJSettings.getChannelVmOptions(local)
    }.getOrNull() ?: return null
    val addressValue = vmOptions.getSystemProperty(strings[4])
        ?.takeIf { it.isNotBlank() } ?: return null
    val portValue = vmOptions.getSystemProperty(strings[5])
        ?.takeIf { it.isNotBlank() } ?: return null
    // The port file's text is trimmed and parsed. An unreadable file, non-numeric text or a value
    // outside 100..65535 all give null; a file holding "6342\n" gives port 6342.
    val port = runCatching {
        Files.readString(Path.of(portValue), Charsets.UTF_8).trim().toInt()
    }.getOrNull()?.takeIf { it in 100..65_535 } ?: return null
    // The first system property becomes the token, not part of the URL; the URL is a prefix from
    // the table followed by the port.
    return IntelliJLocalAddressInfo(
        baseUrl = "${strings[3]}$port",
        token = addressValue,
    )
}

// Posts a notification to the local IntelliJ server and returns its parsed response.
internal suspend fun postNotificationToIntelliJServer(
    local: LocalFeedItem,
    path: String,
    data: IntelliJApiUpdateNotification,
): IntelliJApiUpdateNotificationResponse? {
    // Everything registered on scope below is released in reverse order when this block ends,
    // whether it returns normally, returns early or throws.
    return coroutineScopeWithRelease { scope ->
        val info = parseIntelliJLocalAddress(local) ?: return@coroutineScopeWithRelease null
        val baseUrl = info.baseUrl
        val token = info.token

        Logger.info("${postStrings[14]}${local.toDebugMessage()}${postStrings[12]}$baseUrl${postStrings[13]}$path${postStrings[5]}$data")
        // The read timeout is twice the heartbeat, so a 30000 ms heartbeat gives 60000 ms.
        // callTimeout zero removes the overall limit, and retries on connection failure are off.
        val httpClient = OkHttpClient.Builder()
            .readTimeout(data.heartbeatMillis * 2L, TimeUnit.MILLISECONDS)
            .connectTimeout(1, TimeUnit.SECONDS)
            .callTimeout(Duration.ZERO)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()

        // The body is pretty-printed JSON. The token goes into a header after a prefix, and the
        // URL is the base, a separator, then path.
        val request = Request.Builder()
            .post(jsonxPrettyPrinted.encodeToString(IntelliJApiUpdateNotification.serializer(), data)
                .toRequestBody(postStrings[11].toMediaType()))
            .header(postStrings[3], "${postStrings[7]}$token")
            .header(postStrings[1], postStrings[2])
            .header(postStrings[0], Build.userAgent)
            .header(postStrings[8], postStrings[9])
            .url("$baseUrl${postStrings[4]}$path")
            .build()

        val call = httpClient.newCall(request)
        // Registering before execute lets scope cancellation cancel the in-flight call; the
        // release also cancels it when the block ends.
        scope.bindCancellation(call)
        // runInterruptible runs the blocking execute and interrupts it on cancellation. A null
        // from the executor means the call failed and was already logged.
        val response = runInterruptible {
            NotificationCallExecutor(call, local, baseUrl).invoke()
        } ?: return@coroutineScopeWithRelease null

        // The response is closed on cancellation or at the end of the block, so the handler does
        // not close it itself.
        scope.bindCancellation(response)
        // yield lets a pending cancellation take effect before the response body is read.
        yield()
        runInterruptible {
            NotificationResponseHandler(response, scope, local, baseUrl).invoke()
        }
    }
}

// Skips leading spaces, then reads the rest of the stream; returns null on end of stream or cancellation.
internal fun CoroutineScope.readResponseString(stream: InputStream): String? {
    // Interruption and coroutine activity are checked again before each byte, so a cancelled
    // caller stops even while spaces are being skipped.
    while (!Thread.currentThread().isInterrupted && isActive) {
        val next = stream.read()
        if (next == ' '.code) {
            continue
        }
        // Reaching end of stream before any non-space byte means an empty payload, reported as
        // null.
        if (next < 0) {
            return null
        }

        if (!Thread.currentThread().isInterrupted && isActive) {
            // The first non-space byte is kept and the rest is copied unchanged, so only leading
            // spaces are dropped; the bytes are decoded as UTF-8.
            return ByteArrayOutputStream().apply {
                write(next)
                stream.copyTo(this)
            }.toString(Charsets.UTF_8)
        }
        return null
    }
    return null
}

/**
 * At release, the job is cancelled and its completion is awaited.
 */
private fun ReleasingCoroutineScope.releaseFinally(job: Job) {
    releaseFinally {
        job.cancelAndJoin()
    }
}

/**
 * The call is cancelled on scope cancellation and again at release, so the cancel action can run
 * on either path.
 */
private fun <T : Call> ReleasingCoroutineScope.bindCancellation(call: T) {
    bindCancellation {
        call.cancel()
    }
    releaseFinally {
        call.cancel()
    }
}

/**
 * The closeable is closed on scope cancellation and again at release, so close can run on either
 * path.
 */
internal fun ReleasingCoroutineScope.bindCancellation(call: Closeable) {
    bindCancellation {
        call.close()
    }
    releaseFinally {
        call.close()
    }
}

// Runs the cancel action when the scope gets cancelled before the releases run.
private fun ReleasingCoroutineScope.bindCancellation(cancel: () -> Unit) {
    // The bridge coroutine suspends forever and exists only for its cancellation callback, which
    // runs cancel when the enclosing scope is cancelled.
    val bridge = launch {
        suspendCancellableCoroutine<Unit> { continuation ->
            continuation.invokeOnCancellation {
                cancel()
            }
        }
    }
    // Without this release, coroutineScope would wait forever for the bridge. Cancelling the
    // bridge at release also fires the callback.
    releaseFinally(bridge)
}

private suspend fun <T> coroutineScopeWithRelease(action: suspend (ReleasingCoroutineScope) -> T): T {
    return coroutineScope {
        // Release actions belong to this call only; releaseFinally appends them in registration
        // order.
        val releases = mutableListOf<suspend () -> Unit>()
        val scope = object : ReleasingCoroutineScope, CoroutineScope by this {
            override fun releaseFinally(release: suspend () -> Unit) {
                releases.add(release)
            }
        }
        try {
            action(scope)
        } finally {
            // Reverse order releases later registrations first. A failing release is logged at
            // debug level and the remaining releases still run.
            for (release in releases.reversed()) {
                try {
                    release()
                } catch (cause: Throwable) {
                    Logger.debug(cause, CoroutineScopeWithReleaseMessage(cause))
                }
            }
        }
    }
}
