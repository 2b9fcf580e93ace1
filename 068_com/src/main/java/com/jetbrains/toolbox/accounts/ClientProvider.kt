/*
 * Builds an OAuth2Client for each auth configuration, taking state, code challenge and verifier
 * from the shared SecurityCodeProvider and passing on the shared TimeProvider; the provider calls
 * must run in the order shown.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2ClientImpl
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider

class ClientProvider(
    private val timeProvider: TimeProvider,
    private val securityCodeProvider: SecurityCodeProvider
) {
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client {
        // This runs before state is read, so the client gets the state produced during this call,
        // not a previous one.
        securityCodeProvider.newState()
        // The challenge must be generated before reading the verifier it is derived from.
        return OAuth2ClientImpl(
            state = securityCodeProvider.state,
            codeChallenge = securityCodeProvider.newCodeChallenge(),
            codeVerifier = securityCodeProvider.codeVerifier,
            timeProvider = timeProvider,
            authConfiguration = authConfiguration,
        )
    }
}
