/*
 * Builds an OAuth failure whose message carries the HTTP response details.
 */
package com.jetbrains.app.oauth

internal class OAuthException(
  message: String,
  cause: Throwable? = null,
  private val httpResponseCode: Int? = null,
  private val httpResponseBody: String? = null
) : RuntimeException(
  buildString {
    append(message)
    /**
     * The body is shown only when a code is present; for example, code 400 with a null body gives
     * "msg 400 <no body>".
     */
    if (httpResponseCode != null) {
      append(" ")
      append(httpResponseCode)
      append(" ")
      append(httpResponseBody ?: "<no body>")
    }
  },
  cause
)
