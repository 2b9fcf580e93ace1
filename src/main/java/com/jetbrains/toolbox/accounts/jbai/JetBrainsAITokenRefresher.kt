/*
 * Obtains and renews JetBrains AI gateway tokens for an account. refresh sends the previous token
 * as V5 auth data to get a new one. It falls back to login when the previous token is blank or the
 * refresh returns null. login exchanges the linked JetBrains account's ID token and the account's
 * license ID for access. Both paths turn the returned JWT string into a JBAIToken whose expiry
 * comes from the token's expiration claim.
 */
package com.jetbrains.toolbox.accounts.jbai

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.utils.jwt.JWTToken
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import kotlinx.datetime.Instant

class JetBrainsAITokenRefresher(val provider: JetBrainsAccountProvider) : JBAIAccountProvider,
    TokenRefresher<JBAIAccount, JBAIToken> {
    override suspend fun refresh(account: JBAIAccount, previousToken: JBAIToken): LookupResult<JBAIToken> {
        // A blank stored token cannot authenticate a refresh call, so a full login is done
        // instead.
        if (previousToken.token.isBlank()) {
            return login(account)
        }

        val client = SuspendableAPIGatewayClient(
            "https://api.jetbrains.ai",
            SuspendableHTTPClient.WithV5(
                GrazieKtorHTTPClient.Client.default,
                AuthData(previousToken.token),
            )
        )

        // Falls back to a fresh login when the token cannot be refreshed
        return client.auth().refresh()
            ?.toJBAIToken() ?: login(account)
    }

    override suspend fun login(account: JBAIAccount): LookupResult<JBAIToken> {
        // This client carries no AuthData because this call is what obtains the credential.
        val client = SuspendableAPIGatewayClient(
            "https://api.jetbrains.ai",
            SuspendableHTTPClient.WithV5(
                GrazieKtorHTTPClient.Client.default,
            )
        )

        // The JetBrains account's auth must include an ID token; the !! throws if it is null.
        val info = client.auth()
            .getAccess(provider.getAuth(account.jba.id).idToken!!, account.licenseId)

        return info.token.toJBAIToken()
    }

    /**
     * The raw JWT string is kept as the token, and its expiration in epoch milliseconds becomes
     * the Instant expiry.
     */
    private fun String.toJBAIToken(): LookupResult<JBAIToken> {
        val jwtToken = JWTToken(this)
        return LookupResult.Found(
            JBAIToken(this, Instant.fromEpochMilliseconds(jwtToken.expiration.millis)),
        )
    }
}
