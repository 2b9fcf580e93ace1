/*
 * Turns HTTP responses and IO exceptions into DownloadResult values, builds requests that carry
 * the user agent and an optional Authorization header, and holds a shared connection pool and
 * thread pool. Status mapping works like this: 2xx becomes Downloaded with response metadata, 304
 * becomes NotModified, 429 and 5xx become NotConnected, and other codes become Failed.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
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

/**
 * Keeps at most two idle connections, and each is evicted after one minute unused.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

internal val executorService = Executors.newCachedThreadPool { r ->
  Thread(r, "Downloader pool").also {
    // Daemon threads do not keep the JVM alive at shutdown.
    it.isDaemon = true
  }
}

/**
 * The exception subtype picks the message prefix, and the exception's own text is used when it has
 * no message.
 */
private fun IOException.toDownloadResult(url: String) =
  DownloadResult.NotConnected(
    when (this) {
      is ConnectException -> "Connection to $url failed: ${message}"
      is UnknownHostException -> "Host $url not found: ${message}"
      is SocketTimeoutException -> "Connection to $url timed out: ${message}"
      else -> message ?: "Unknown IO error $this"
    }
  )

fun createNewRequest(url: String, authorization: String?): Request.Builder {
  val builder = Request.Builder().url(url)
    .header("User-Agent", Build.userAgent)
  // addHeader appends rather than replaces, and a null authorization adds no header.
  if (authorization != null) builder.addHeader("Authorization", authorization)
  return builder
}

fun Response.toDownloadResult(size: Long? = null) =
  when {
    code in 200..299 -> {
      val responseLastModified = header("Last-Modified")
      val responseEntityTag = header("ETag")
      val responseContentType = header("Content-Type")
      // An explicit size wins over Content-Length, and a missing or non-numeric header gives 0.
      // For example, size null with Content-Length "abc" yields 0.
      val length = size ?: header("Content-Length")?.toLongOrNull() ?: 0

      DownloadResult.Downloaded(
        lastModified = responseLastModified,
        entityTag = responseEntityTag,
        contentType = responseContentType,
        size = length
      )
    }
    code == 304 -> DownloadResult.NotModified
    code == 400 -> {
      Logger.debug("Bad Request: ${request.url} Headers:")
      Logger.debug(request.headers.toString())
      DownloadResult.Failed("Bad Request")
    }
    code == 401 -> DownloadResult.Failed("Authorization required")
    code == 403 -> DownloadResult.Failed("Forbidden")
    code == 404 -> DownloadResult.Failed("${request.url} not found")
    code == 416 -> DownloadResult.Failed("Range error")
    // Throttling and server errors are grouped with connection errors as NotConnected, not Failed.
    code == 429 -> DownloadResult.NotConnected("Request throttled")
    code in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code ${code}")
  }
