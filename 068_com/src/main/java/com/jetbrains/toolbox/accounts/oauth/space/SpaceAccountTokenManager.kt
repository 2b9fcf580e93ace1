/*
 * Does for SpaceAccount what the JetBrains manager does for its accounts: it keeps an
 * OAuthSecureToken, imported here as OauthSecureToken, through the shared TokenManager with a
 * plain OAuth2Client. Accounts are never changed in place; each state change copies userInfo into
 * a new SpaceAccount and passes it to updateFun.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OAuthSecureToken as OauthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

class SpaceAccountTokenManager(keychain: Keychain, client: CachedValue<OAuth2Client>, private val updateFun: (SpaceAccount) -> Unit) :
    TokenManager<SpaceAccount, OauthSecureToken>(keychain, client) {

    override fun markTokenExpired(account: SpaceAccount, expired: Boolean) {
        // Skips updateFun when the stored flag already equals expired, so only real transitions
        // are reported.
        if (account.userInfo.tokenExpired != expired) {
            updateFun(SpaceAccount(account.userInfo.copy(tokenExpired = expired), account.provider))
        }
    }

    /**
     * Resets expired to false together with storing the new timestamp and refresh lifetime.
     */
    override fun updateRefreshTimestamp(account: SpaceAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
        updateFun(
            SpaceAccount(
                account.userInfo.copy(
                    tokenExpired = false,
                    lastRefreshedAt = lastRefreshedAt,
                    refreshExpiresIn = refreshExpiresIn
                ), account.provider
            )
        )
    }

    override fun getSerializer(): KSerializer<OauthSecureToken> {
        return OauthSecureToken.Companion.serializer()
    }

    override fun updateToken(
        oldToken: OauthSecureToken,
        newToken: OAuth2Token
    ): OauthSecureToken {
        // The result comes from oldToken.updateFrom, so merging follows the token type's rules.
        return oldToken.updateFrom(newToken)
    }

}
