/*
 * Adapts the shared TokenManager to JetBrainsAccount: it supplies the serializer for the stored
 * secure token and merges each newly issued OAuth2Token into the stored one. Expiry and refresh
 * state are never changed on the given account; each change builds a new JetBrainsAccount from a
 * copied userInfo and hands it to updateFun. The OAuth client sits in a CachedValue, so
 * getManualAuthUrl suspends until the client is available.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

class JetBrainsAccountTokenManager(keychain: Keychain, private val client: CachedValue<JbaOAuth2Client>, private val updateFun: (JetBrainsAccount) -> Unit) :
    TokenManager<JetBrainsAccount, JetBrainsAccountSecureToken>(keychain, client) {

    override fun getSerializer(): KSerializer<JetBrainsAccountSecureToken> {
        return JetBrainsAccountSecureToken.Companion.serializer()
    }

    override fun markTokenExpired(account: JetBrainsAccount, expired: Boolean) {
        // Calls updateFun only when the flag really changes, so reporting the same state twice
        // produces no update.
        if (account.userInfo.tokenExpired != expired) {
            updateFun(JetBrainsAccount(account.userInfo.copy(tokenExpired = expired), account.provider))
        }
    }

    /**
     * A refresh always clears the expired flag while recording the new timestamps, and
     * refreshExpiresIn is stored as given even when null.
     */
    override fun updateRefreshTimestamp(account: JetBrainsAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
        updateFun(
            JetBrainsAccount(
                account.userInfo.copy(
                    tokenExpired = false,
                    lastRefreshedAt = lastRefreshedAt,
                    refreshExpiresIn = refreshExpiresIn
                ), account.provider
            )
        )
    }

    override fun updateToken(
        oldToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token
    ): JetBrainsAccountSecureToken {
        // The merge rules live in the token type's updateFrom, not here.
        return oldToken.updateFrom(newToken)
    }

    suspend fun getManualAuthUrl() = client.await().getManualAuthUrl()
}
