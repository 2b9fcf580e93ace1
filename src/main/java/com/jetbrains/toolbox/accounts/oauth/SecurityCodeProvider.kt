/*
 * Keeps the PKCE code verifier and OAuth state of one login, so newCodeChallenge must run before
 * the token exchange that later reads codeVerifier.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.platform.security.sha256
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

class SecurityCodeProvider(
    var codeVerifier: String = "",
    var state: String = ""
) {
    fun newState() {
        Logger.debug("")
        state = generateState()
    }

    fun newCodeChallenge(): String {
        codeVerifier = generateCodeVerifier()
        // The challenge is the SHA-256 of the stored verifier, Base64url-encoded with its '='
        // padding trimmed.
        val codeChallenge = Base64.getUrlEncoder().encodeToString(sha256(codeVerifier.toByteArray(Charsets.UTF_8)))
        return codeChallenge.trimEnd('=')
    }

    private fun generateState() = UUID.randomUUID().toString()

    private fun generateCodeVerifier(): String {
        // 64 random bytes encode without padding to 86 URL-safe characters.
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
