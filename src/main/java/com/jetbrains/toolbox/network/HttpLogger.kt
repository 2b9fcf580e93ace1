/*
 * Acts as an OkHttp interceptor that logs each request line before passing it on and the response
 * line after, at info level, adding headers only at verbosity Headers or above. The type label,
 * "network" or "cache", tells output from the two factories apart.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import org.tinylog.kotlin.Logger

class HttpLogger private constructor(private val type: String, private val level: HttpLoggingVerbosity) : Interceptor {
  companion object {
    fun network(level: HttpLoggingVerbosity): HttpLogger = HttpLogger("network", level)

    fun app(level: HttpLoggingVerbosity): HttpLogger = HttpLogger("cache", level)
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    // At None the request still passes through, just without logging.
    if (level != HttpLoggingVerbosity.None) {
      val requestLog = buildString {
        this.append("$type request --> ${request.method} ${request.url}")
        logHeaders(request.headers)
      }
      Logger.info(requestLog)
    }

    // If proceed throws, nothing is logged for the response.
    val response = chain.proceed(request)
    if (level != HttpLoggingVerbosity.None) {
      val responseLog = buildString {
        this.append("$type response <-- ${response.code} ${response.message} ${request.url}")
        logHeaders(response.headers)
      }
      Logger.info(responseLog)
    }
    return response
  }

  private fun StringBuilder.logHeaders(headers: Headers) {
    // Relies on HttpLoggingVerbosity's ordering, and each header line ends with a newline.
    if (level >= HttpLoggingVerbosity.Headers) {
      this.appendLine()
      for (header in headers) {
        // credentials are not written to the log
        val value = if (header.first.equals("Authorization", ignoreCase = true)) "<redacted>" else header.second
        this.appendLine("${header.first}: $value")
      }
    }
  }
}
