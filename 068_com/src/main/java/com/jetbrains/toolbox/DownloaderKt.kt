/*
 * Turns HTTP downloads into DownloadResult values: it builds requests and maps status codes and
 * IOException subtypes to Downloaded, NotModified, Failed or NotConnected. Header names and
 * messages come from a table rebuilt on load by XOR-ing character chunks with a position-based key
 * and a seed; lookups read it by index. A shared connection pool and thread pool serve callers.
 */
@file:JvmName("DownloaderKt")

package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Filled once at class initialization; every later function indexes into it, so entries must keep
 * their order.
 */
private val strings = buildStrings()

private fun toXorChars(s: String): CharArray {
    val result = s.toCharArray()
    if (result.size < 2) {
        result[0] = result[0].code.xor(0x10).toChar()
    }
    return result
}

private fun decodeStrings(seed: Int, buffer: CharArray): String {
    for (index in buffer.indices) {
        // The key repeats every 7 positions and is XORed with the seed; index 9 gives 9 rem 7 = 2,
        // so key 62.
        val key = when (index.rem(7)) {
            0 -> 123
            1 -> 49
            2 -> 62
            3 -> 108
            4 -> 88
            5 -> 112
            else -> 16
        }
        buffer[index] = buffer[index].code.xor(key.xor(seed)).toChar()
    }
    return String(buffer).intern()
}

// The source holds consecutive chunks; the character after each chunk gives the next chunk's length.
private fun decodeSegment(source: String, firstLength: Int, seed: Int, target: MutableList<String>) {
    var chunkLength = firstLength
    // Starts at -1 so the first chunk begins at 0; later increments skip the length character:
    // first length 9 reads 0..8, character 9 gives the next length.
    var index = -1
    while (true) {
        index++
        target.add(decodeStrings(seed, toXorChars(source.substring(index, index + chunkLength))))
        index += chunkLength
        if (index >= source.length) {
            return
        }
        chunkLength = source[index].code
    }
}

private fun buildStrings(): Array<String> {
    val values = ArrayList<String>(23)
    decodeSegment("", 9, 88, values)
    decodeSegment("", 22, 73, values)
    return values.toTypedArray()
}

/**
 * Keeps at most 2 idle connections, each dropped after one idle minute.
 */
internal val connectionPool: ConnectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

internal val executorService: ExecutorService = Executors.newCachedThreadPool()

internal fun createNewRequest(url: String, authorization: String?): Request.Builder {
    // Returned unbuilt so callers can still set a method or headers before build().
    val requestBuilder = Request.Builder().url(url).header(strings[10], Build.userAgent)
    if (authorization != null) {
        requestBuilder.addHeader(strings[11], authorization)
    }
    return requestBuilder
}

private fun Response.toDownloadResult(feedSize: Long? = null): DownloadResult {
    if (code in 200..299) {
        var targetFileName = header(strings[7])
        var etag = header(strings[19])
        var lastModified = header(strings[1])

        // feedSize wins over the length header; with neither, or an unparsable header, size is 0.
        return DownloadResult.Downloaded(null, targetFileName, etag, null, lastModified, feedSize ?: header(strings[20])?.toLongOrNull() ?: 0L)
    } else if (code == 304) {
        return DownloadResult.NotModified
    } else if (code == 400) {
        Logger.debug("${strings[12]}${request.url}${strings[6]}")
        Logger.debug(request.headers.toString())
        return DownloadResult.Failed(strings[17])
    } else if (code == 401) {
        return DownloadResult.Failed(strings[21])
    } else if (code == 403) {
        return DownloadResult.Failed(strings[0])
    } else if (code == 404) {
        val resource = request.url.toString()
        return DownloadResult.Failed("$resource${strings[9]}")
    } else if (code == 416) {
        return DownloadResult.Failed(strings[22])
    } else if (code == 429) {
        // 429 alone becomes NotConnected rather than Failed.
        return DownloadResult.NotConnected(strings[16])
    } else if (code == 500) {
        return DownloadResult.Failed(strings[8])
    } else {
        return DownloadResult.Failed("${strings[2]}${code}")
    }
}

private fun IOException.toDownloadResult(url: String): DownloadResult {
    return when (this) {
        is ConnectException -> DownloadResult.NotConnected("${strings[15]}${url}${strings[5]}${message}")
        is UnknownHostException -> DownloadResult.NotConnected("${strings[14]}${url}${strings[4]}${message}")
        is SocketTimeoutException -> DownloadResult.NotConnected("${strings[3]}${url}${strings[18]}${message}")
        else -> DownloadResult.NotConnected(message ?: "${strings[13]}${this}")
    }
}
