package com.jetbrains.toolbox.accounts

/**
 * How a refresh token is exchanged for a new token: [parameters] are sent to [refreshUrl] with
 * "refresh_token" added, encoded as [contentType], with [authorization] as the Authorization header
 * when it is given. With [createRequestIdIfAbsent], a request id is made for tokens that carry none.
 */
data class RefreshConfiguration(
  val refreshUrl: String,
  val parameters: Map<String, String>,
  val authorization: String? = null,
  val contentType: ContentType = ContentType.FORM_URL_ENCODED,
  val createRequestIdIfAbsent: Boolean = false,
) {
  enum class ContentType {
    FORM_URL_ENCODED,
    JSON,
  }
}
