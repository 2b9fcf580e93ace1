/*
 * Reads the claims of an OpenID id token. The token must split on '.' into exactly three parts, as
 * in header.payload.signature, and any other count throws AuthorizationRejectionException. The
 * middle part is Base64url-decoded as UTF-8 JSON into a JetBrainsAccountOIDCToken.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.common.jsonx

import java.util.Base64

import kotlin.text.Charsets

fun parseOIDCToken(jetBrainsAccountSecureToken: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  val openIdTokenParts = jetBrainsAccountSecureToken.idToken.split('.')
  if (openIdTokenParts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }

  return jsonx.decodeFromString(JetBrainsAccountOIDCToken.serializer(),
                                Base64.getUrlDecoder().decode(openIdTokenParts[1]).toString(Charsets.UTF_8))
}
