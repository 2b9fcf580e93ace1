/*
 * Creates a new OAuth2ClientImpl for each authentication, giving each one a state and code
 * challenge generated by the security code provider.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import kotlin.time.Clock

class ClientProvider(
  private val clock: Clock,
  private val securityCodeProvider: SecurityCodeProvider
) {
  fun createClient(authConfiguration: AuthConfiguration): OAuth2Client{
    // The state is read only after newState() and the codeVerifier only after newCodeChallenge(),
    // which keeps each value paired with the call that comes before it.
    securityCodeProvider.newState()
    val state = securityCodeProvider.state
    val codeChallenge = securityCodeProvider.newCodeChallenge()
    val verifier = securityCodeProvider.codeVerifier

    return OAuth2ClientImpl(state, verifier, codeChallenge, clock, authConfiguration)
  }
}
