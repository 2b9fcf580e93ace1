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
 * Keeps at most 2 idle connections, each for up to 1 minute.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

fun createNewRequest(url: String,
                             headers: Map<String, String>,
                             noCache: Boolean): Request.Builder {
  val builder = Request.Builder()
    .url(url)
    .header("User-Agent", Build.userAgent)

  if (noCache) {
    // FORCE_NETWORK makes OkHttp skip its cache and fetch from the server.
    builder.cacheControl(CacheControl.FORCE_NETWORK)
  }

  // addHeader appends instead of replacing, so a caller-supplied User-Agent is sent alongside the
  // default one.
  headers.forEach { builder.addHeader(it.key, it.value) }

  return builder
}

private fun downloaded(response: Response, size: Long?): DownloadResult.Downloaded {
  val lastModified = response.header("Last-Modified")
  val etag = response.header("ETag")
  val contentType = response.header("Content-Type")
  // An explicit size takes priority; otherwise Content-Length is parsed, and a missing or
  // non-numeric value such as "abc" gives 0.
  val contentLength = size ?: (response.header("Content-Length")?.toLongOrNull() ?: 0L)
  return DownloadResult.Downloaded(null,
    lastModified,
    etag,
    null,
    contentType,
    contentLength)
}

/**
 * When OkHttp revalidates a cached entry, code is 200 but networkResponse.code is 304, so the
 * result is NotModified.
 */
fun Response.toDownloadResult(size: Long? = null, ignoreNotModified: Boolean = false): DownloadResult = when (val responseCode = networkResponse?.code ?: code) {
  in 200..299 -> downloaded(this, size)
  304 -> {
    if (ignoreNotModified) {
      Logger.debug("Ignoring 304 Not Modified response for ${request.url}")
      // With ignoreNotModified set, a 304 is reported as a successful download.
      downloaded(this, size)
    }
    else DownloadResult.NotModified
  }
  400 -> {
    Logger.warn("Bad Request: ${request.url} Headers:")
    Logger.debug("${request.headers}")
    DownloadResult.Failed("Bad Request", responseCode)
  }
  401 -> DownloadResult.Failed("Authorization required", responseCode)
  403 -> DownloadResult.Failed("Forbidden", responseCode)
  404 -> DownloadResult.Failed("${request.url} not found", responseCode)
  416 -> DownloadResult.Failed("Range error", responseCode)
  // Throttling and 5xx responses are grouped with transport errors as NotConnected, not Failed.
  429 -> DownloadResult.NotConnected("Request throttled")
  // Takes the message from the error-message header, falling back to the HTTP status message.
  451 -> DownloadResult.Failed(header("error-message") ?: message, responseCode)
  in 500..599 -> DownloadResult.NotConnected("Server error")
  else -> DownloadResult.Failed("Unexpected HTTP status code ${code}", responseCode)
}

internal fun IOException.toDownloadResult(url: String): DownloadResult = DownloadResult.NotConnected(when (this) {
  is ConnectException -> "Connection to $url failed: ${this.message}"
  is UnknownHostException -> "Host $url not found: ${this.message}"
  is SocketTimeoutException -> "Connection to $url timed out: ${this.message}"
  else -> this.message ?: "Unknown IO error ${this}"
})


fun OkHttpClient.Builder.setupCustomHeaders(contributors: List<CustomHeaderContributor>): OkHttpClient.Builder = addInterceptor { chain ->
  val request = chain.request().newBuilder().apply {
    contributors.allHeadersFrom().forEach { (header, value) -> addHeader(header, value) }
  }.build()

  return@addInterceptor try {
    chain.proceed(request)
  }
  catch (t: IllegalStateException) {
    // This one IllegalStateException is rethrown as an IOException, so it reaches the IOException
    // handling path; any other IllegalStateException is rethrown unchanged.
    if (t.message == "cache is closed") {
      throw IOException(t.message, t)
    }
    else {
      throw t
    }
  }
}
