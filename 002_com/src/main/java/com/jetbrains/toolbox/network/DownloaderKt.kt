/*
 * Builds OkHttp download requests and maps responses and I/O errors onto DownloadResult. A caller
 * gets a Request.Builder from createNewRequest, runs the call, then classifies the Response by its
 * status code. setupCustomHeaders installs an interceptor that adds contributor headers to every
 * request.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

private val connectionPool = ConnectionPool(maxIdleConnections = 2, keepAliveDuration = 1, TimeUnit.MINUTES)

/**
 * Returns the builder so callers can add more to it; If-None-Match lets the server answer 304
 * while the ETag still matches.
 */
internal fun createNewRequest(url: String, authorization: String?, eTag: String? = null, noCache: Boolean = false): Request.Builder {
  val request = Request.Builder().url(url).header("User-Agent", Build.userAgent)
  if (noCache) {
    request.cacheControl(CacheControl.FORCE_NETWORK)
  }
  authorization?.let { request.addHeader("Authorization", it) }
  eTag?.let { request.addHeader("If-None-Match", it) }
  return request
}

fun Response.toDownloadResult(size: Long? = null): DownloadResult {
  // The network code is preferred because when OkHttp revalidates a cached entry, the server's 304
  // sits on networkResponse while the response itself reports the cached 200, so this still yields
  // NotModified; with no network response the plain code is used.
  return when (this.networkResponse?.code ?: code) {
    in 200..299 -> {
      val lastModified = header("Last-Modified")
      val eTag = header("ETag")
      val contentType = header("Content-Type")

      // An explicit size wins; a missing or non-numeric Content-Length such as "abc" gives 0.
      val contentLength = size ?: header("Content-Length")?.toLongOrNull() ?: 0L
      DownloadResult.Downloaded(null, lastModified, eTag, null, contentType, contentLength)
    }

    304 -> {
      DownloadResult.NotModified
    }
    400 -> {
      Logger.debug("Bad Request: " + request.url + " Headers:")
      Logger.debug(request.headers.toString())
      DownloadResult.Failed("Bad Request")
    }
    401 -> DownloadResult.Failed("Authorization required")
    403 -> DownloadResult.Failed("Forbidden")
    404 -> DownloadResult.Failed("${request.url} not found")
    416 -> {
      DownloadResult.Failed("Range error")
    }
    // Throttling and 5xx replies count as NotConnected, while the other errors count as Failed.
    429 -> DownloadResult.NotConnected("Request throttled")
    451 -> {
      val err = header("error-message") ?: this.message
      DownloadResult.Failed(err)
    }

    in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code ${this.code}")
  }
}

fun OkHttpClient.Builder.setupCustomHeaders(contributors: List<CustomHeaderContributor>): OkHttpClient.Builder {
  return addInterceptor {
    val requestBuilder = it.request().newBuilder()
    contributors.allHeadersFrom().forEach { entry ->
      requestBuilder.addHeader(entry.key, entry.value)
    }

    val newRequest = requestBuilder.build()
    it.proceed(newRequest)
  }
}


fun String?.toAuthorizer(): Authorizer {
  return this?.let { ConstantAuthorizer(it) } ?: NoOpAuthorizer
}


private fun IOException.toDownloadResult(url: String): DownloadResult {
  // Every I/O error becomes NotConnected, and the exception type only picks the message.
  return when (this) {
    is ConnectException -> DownloadResult.NotConnected("Connection to $url failed: ${message}")
    is UnknownHostException -> DownloadResult.NotConnected("Host $url not found: ${message}")
    is SocketTimeoutException -> DownloadResult.NotConnected("Connection to $url timed out: ${message}")
    else -> DownloadResult.NotConnected(this.message ?: "Unknown IO error $this")
  }
}
