/*
 * Completes an OAuth2 login by exchanging the authorization response for a token and handing it to
 * the provider. It returns true on success; on any failure it cancels the login and returns false.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.tinylog.kotlin.Logger

internal class HandleCodeExchange

constructor(
    private val client: OAuth2Client,
    private val response: OAuth2Response,
    private val provider: AccountProviderImpl<*, *>,

) {
    suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val token = client.fetchFromCode(response)
            provider.handle(token, client.authConfiguration)
            true
        } catch (rejection: AuthorizationRejectionException) {
            val host = client.baseUrl ?: "an unknown host"
            Logger.warn(rejection, "The authorization request to $host was rejected")

            provider.cancelLogin()
            provider._authEvent.emit(AuthEvent.Rejected(provider))
            false
        } catch (throwable: Throwable) {
            // This throws if the scope was cancelled, so a cancelled login isn't logged as an
            // error or reported as false.
            scope.coroutineContext.ensureActive()

            val host = client.baseUrl ?: "an unknown host"
            Logger.error(throwable, "Failed to log in to $host due to an unhandled error")
            provider.cancelLogin()
            false
        }
    }
}
