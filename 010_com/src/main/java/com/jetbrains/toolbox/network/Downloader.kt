/*
 * Builds OkHttp requests and turns responses and IO exceptions into DownloadResult values.
 * Requests carry the user agent, an optional Authorization header, an optional If-None-Match ETag
 * and an optional forced-network cache policy. Responses are sorted by status code into
 * Downloaded, NotModified, NotConnected or Failed. An interceptor adds contributor headers to each
 * outgoing request.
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

/**
 * Keeps at most two idle connections, each for up to one minute.
 */
private val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

internal fun createNewRequest(url: String, authorization: String?, eTag: String? = null, noCache: Boolean = false) = Request.Builder()
  .url(url)
  .header("User-Agent", Build.userAgent)
  .apply {
    if (noCache) {
      cacheControl(CacheControl.FORCE_NETWORK)
    }
    if (authorization != null) {
      addHeader("Authorization", authorization)
    }
    // Sending the ETag lets the server reply 304, which maps to NotModified below.
    eTag?.let { addHeader("If-None-Match", eTag) }
  }

internal fun Response.toDownloadResult(size: Long? = null): DownloadResult {

  // A missing or non-numeric Content-Length yields 0.
  fun getContentLength() = header("Content-Length")?.toLongOrNull() ?: 0

  // OkHttp reports 200 for a cached response it revalidated, so the network code is preferred to
  // surface the server's 304.
  val code = networkResponse?.code ?: code
  return when (code) {
    in 200..299 -> return DownloadResult.Downloaded(lastModified = header("Last-Modified"), etag = header("ETag"), contentType = header("Content-Type"), contentLength = size ?: getContentLength())
    304 -> DownloadResult.NotModified
    400 -> {
      Logger.debug("Bad Request: ${request.url} Headers:")
      Logger.debug(request.headers.toString())
      DownloadResult.Failed("Bad Request")
    }
    401 -> DownloadResult.Failed("Authorization required")
    403 -> DownloadResult.Failed("Forbidden")
    404 -> DownloadResult.Failed("${request.url} not found")
    416 -> DownloadResult.Failed("Range error")
    // Throttling and server errors count as NotConnected rather than Failed.
    429 -> DownloadResult.NotConnected("Request throttled")
    in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code ${this.code}")
  }
}

private fun IOException.toDownloadResult(url: String) = DownloadResult.NotConnected(
  when (this) {
  is ConnectException -> "Connection to $url failed: $message"
  is UnknownHostException -> "Host $url not found: $message"
  is SocketTimeoutException -> "Connection to $url timed out: $message"
  else -> message ?: "Unknown IO error $this"
})

internal fun OkHttpClient.Builder.setupCustomHeaders(contributors: List<CustomHeaderContributor>) = addInterceptor { chain ->
  chain.request()
    .newBuilder()
    .apply {
      // Headers are gathered again for each request, so the contributors' current values apply.
      val headersProvider = contributors.allHeadersFrom()
      for ((k, v) in headersProvider) {
        addHeader(k, v)
      }
    }
    .build().let { chain.proceed(it) }
}

internal fun String?.toAuthorizer(): Authorizer =
  when (this) {
    null -> NoOpAuthorizer
    else -> ConstantAuthorizer(this)
  }
