package com.jetbrains.toolbox.platform.oauth

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.encoding.Base64

private val pkceBase64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

/**
 * A PKCE code verifier (RFC 7636): 32 random bytes, base64url without padding (43 characters).
 */
fun oauthCodeVerifier(): String {
  val bytes = ByteArray(32)
  SecureRandom().nextBytes(bytes)
  return pkceBase64.encode(bytes)
}

/**
 * The S256 code challenge of [codeVerifier]: base64url (no padding) of its SHA-256.
 */
fun oauthCodeChallenge(codeVerifier: String): String =
  pkceBase64.encode(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
