/*
 * Builds OkHttp request builders with a user-agent header and an optional authorization header. It
 * turns HTTP responses and I/O exceptions into DownloadResult values and exposes a shared
 * connection pool and thread pool. Header names and messages come from the strings array, which is
 * filled once when the file initializes. Each chunk of its source passes through unmaskChars and
 * then decodeString, so later code can read any index from 0 to 22.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

// Decodes the packed string table used by this file.
private val strings: Array<String> = run {
    // Holds 23 slots; the cast at the end treats every slot as filled.
    val decoded = arrayOfNulls<String>(23)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 11
    var offset = -1
    // Each chunk's length is the char code stored just before it, and the outer pass uses key 87
    // while the inner stage uses 67.
    outer@ while (true) {
        var key = 87
        offset++
        var chunk = source.substring(offset, offset + chunkLength)
        var stage = -1
        while (true) {
            val value = decodeString(key, unmaskChars(chunk))
            if (stage == 0) {
                decoded[count++] = value
                offset += chunkLength
                if (offset >= length) {
                    break@outer
                }
                // After a chunk is consumed, the char at the new offset becomes the next chunk's
                // length.
                chunkLength = source[offset].code
            } else {
                decoded[count++] = value
                offset += chunkLength
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue@outer
                }
                source = ""
                length = source.length
                chunkLength = 13
                offset = -1
            }
            key = 67
            offset++
            chunk = source.substring(offset, offset + chunkLength)
            stage = 0
        }
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/**
 * The user-agent header replaces any earlier value, and the authorization header is added only
 * when authorization is non-null.
 */
internal fun createNewRequest(
    url: String,
    authorization: String?
): Request.Builder {
    return Request.Builder()
        .url(url)
        .header(strings[12], Build.userAgent)
        .apply {
            authorization?.let {
                addHeader(strings[21], authorization)
            }
        }
}

/**
 * A saved file size wins over the header length, so with a null savedFileSize and a header of
 * "1024" the size is 1024, and with the header absent or unparseable it is 0.
 */
private fun Response.toDownloadResult(savedFileSize: Long? = null): DownloadResult {
    return when (val code = code) {
        in 200..299 -> DownloadResult.Downloaded(
            null,
            header(strings[7]),
            header(strings[19]),
            null,
            header(strings[16]),
            savedFileSize ?: header(strings[8])?.toLongOrNull() ?: 0
        )

        304 -> DownloadResult.NotModified
        400 -> {
            // Only a 400 response logs its URL and request headers, at debug level.
            Logger.debug(strings[9] + request.url + strings[4])
            Logger.debug(request.headers.toString())
            DownloadResult.Failed(strings[15])
        }

        401 -> DownloadResult.Failed(strings[14])
        403 -> DownloadResult.Failed(strings[6])
        404 -> DownloadResult.Failed("${request.url}${strings[5]}")
        416 -> DownloadResult.Failed(strings[0])
        // The 429 and 5xx responses become NotConnected rather than Failed, so they are grouped
        // with connection errors.
        429 -> DownloadResult.NotConnected(strings[3])
        in 500..599 -> DownloadResult.NotConnected(strings[11])
        else -> DownloadResult.Failed("${strings[2]}${code}")
    }
}

private fun IOException.toDownloadResult(url: String): DownloadResult {
    return DownloadResult.NotConnected(
        when (this) {
            is ConnectException -> strings[20] + url + strings[22] + message
            is UnknownHostException -> strings[17] + url + strings[10] + message
            is SocketTimeoutException -> strings[13] + url + strings[18] + message
            else -> message ?: strings[1] + this
        }
    )
}

/**
 * Keeps at most 2 idle connections and evicts each one after 1 minute idle.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

/**
 * Creates threads on demand and reuses idle ones.
 */
internal val executorService = Executors.newCachedThreadPool()

private fun unmaskChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Only a one-char array has its char XORed with 0x42; longer arrays pass through
        // unchanged.
        chars[0] = (chars[0].code xor 0x42).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 chars, so index 9 uses 9 % 7 = 2 and gets mask 94.
        val mask = when (index % 7) {
            0 -> 56
            1 -> 80
            2 -> 94
            3 -> 42
            4 -> 125
            5 -> 74
            else -> 66
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}
