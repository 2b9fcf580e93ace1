/*
 * Builds OkHttp requests with the client's User-Agent, optional authorization, cache bypass and
 * ETag revalidation, and turns their responses or IO exceptions into DownloadResult values.
 * Success statuses become Downloaded with header metadata, and 304 becomes NotModified.
 * Throttling, server errors and every IO exception become NotConnected, and the other statuses
 * become Failed.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadResult.Downloaded
import com.jetbrains.toolbox.network.DownloadResult.Failed
import com.jetbrains.toolbox.network.DownloadResult.NotConnected
import com.jetbrains.toolbox.network.DownloadResult.NotModified
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Keeps at most two idle connections, each for up to one minute.
 */
private val connectionPool = ConnectionPool(maxIdleConnections = 2, keepAliveDuration = 1, TimeUnit.MINUTES)

fun createNewRequest(
    url: String,
    authorization: String?,
    eTag: String? = null,
    noCache: Boolean = false,
): Request.Builder {
  val requestBuilder = Request.Builder().url(url).header("User-Agent", Build.userAgent)

  // FORCE_NETWORK skips any response cache, so the request goes to the server.
  if (noCache) {
    requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
  }

  if (authorization != null) {
    requestBuilder.addHeader("Authorization", authorization)
  }

  if (eTag != null) {
    requestBuilder.addHeader("If-None-Match", eTag)
  }

  return requestBuilder
}

/**
 * Prefers the network response code, so a conditional request answered from the cache still yields
 * 304. Size falls back to Content-Length and then to 0, so a response without that header reports
 * size 0.
 */
fun Response.toDownloadResult(size: Long? = null): DownloadResult =
    when (this.networkResponse?.code ?: this.code) {
      in 200..299 -> {
        val lastModified = header("Last-Modified")
        val eTag = header("ETag")
        val contentType = header("Content-Type")
        Downloaded(
            size = size ?: (header("Content-Length")?.toLongOrNull() ?: 0),
            lastModifiedDate = lastModified,
            eTag = eTag,
            contentType = contentType,
        )
      }

      304 -> NotModified
      400 -> {
        Logger.debug("Bad Request: ${request.url} Headers:")
        Logger.debug(request.headers.toString())
        Failed("Bad Request")
      }

      401 -> Failed("Authorization required")
      403 -> Failed("Forbidden")
      404 -> Failed("${request.url} not found")
      416 -> Failed("Range error")
      // Throttling and 5xx errors count as NotConnected rather than Failed.
      429 -> NotConnected("Request throttled")
      in 500..599 -> NotConnected("Server error")
      else -> Failed("Unexpected HTTP status code ${this.code}")
    }

private fun IOException.toDownloadResult(url: String): DownloadResult {
  return NotConnected(
      msg =
      when (this) {
        is ConnectException -> "Connection to $url failed: ${this.message}"
        is UnknownHostException -> "Host $url not found: ${this.message}"
        is SocketTimeoutException -> "Connection to $url timed out: ${this.message}"
        else -> this.message ?: "Unknown IO error $this"
      }
  )
}
