package com.jetbrains.toolbox.accounts.oauth

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authorization response an OAuth2 server sends back to the redirect URI (RFC 6749, sections
 * 4.1.2 and 4.1.2.1).
 */
@Serializable
data class OAuth2Response(
  val code: String? = null,
  val state: String? = null,
  val error: String? = null,
  @SerialName("error_description") val errorDescription: String? = null,
  @SerialName("error_hint") val errorHint: String? = null,
  @SerialName("redirect_uri") val redirectUri: String? = null,
)

/**
 * Reads the authorization response from the query of a callback URI; a parameter given twice keeps
 * its first value.
 */
fun URI.toOAuthResponse(): OAuth2Response {
  val query = rawQuery.orEmpty()
    .split('&')
    .filter { it.isNotEmpty() }
    .map { parameter ->
      val name = parameter.substringBefore('=')
      val value = parameter.substringAfter('=', "")
      URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }
    .reversed()
    .toMap()
  return OAuth2Response(
    code = query["code"],
    state = query["state"],
    error = query["error"],
    errorDescription = query["error_description"],
    errorHint = query["error_hint"],
    redirectUri = query["redirect_uri"],
  )
}
