/*
 * Reads the claims of an OIDC id_token by Base64url-decoding its middle (payload) segment and
 * parsing that JSON into a JetBrainsAccountOIDCToken.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.common.jsonx
import kotlin.io.encoding.Base64

internal fun parseOIDCToken(idToken: String): JetBrainsAccountOIDCToken {
    val idTokenParts = idToken.split('.')
    // A token without exactly three dot-separated parts is rejected.
    if (idTokenParts.size != 3) {
        throw AuthorizationRejectionException("Incorrect id_token format")
    }
    return jsonx.decodeFromString<JetBrainsAccountOIDCToken>(tokenDecoder.decode(idTokenParts[1]).decodeToString())
}


/**
 * Accepts payload segments with or without trailing padding.
 */
private val tokenDecoder = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
