/*
 * Refreshes JetBrains Account OAuth tokens by giving the base refresher a token-endpoint
 * configuration and a way to merge a new token into the stored one. Token URLs come from a lazily
 * created refreshing value seeded with the fallback URLs and refreshed through the downloaded
 * config, while the client id is read anew on each refresh.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.RefreshingValue
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.jba.JBAConstants.JBA_OAUTH_REDIRECT_URI
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

internal class JetBrainsAccountTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val jbaConfig: JetBrainsAccountConfig,
    coroutineScope: CoroutineScope
) : OAuthTokenRefresherImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    "JetBrains Account",
    downloadManager,
    clock,
) {

    /**
     * fallbackUrls is passed as the initial value, with fetchOAuthUrls supplying the downloaded
     * ones.
     */
    private val refreshingUrls by lazy {
        RefreshingValue.refreshing(coroutineScope, jbaConfig.fallbackUrls) {
            jbaConfig.fetchOAuthUrls()
        }
    }
    /**
     * Going through the lazy delegate means the first read of urls creates the refreshing value in
     * coroutineScope.
     */
    private val urls get() = refreshingUrls.value

    /**
     * urls and oAuthClientId are read on every call, so each configuration picks up the current
     * token URL and client id.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        // redirect_uri comes straight from the constant, not from urls.redirectUri, so only the
        // token URL and client id can vary between calls.
        return RefreshConfiguration(
            urls.tokenUrl,
            mapOf(
                "grant_type" to "refresh_token",
                "redirect_uri" to JBA_OAUTH_REDIRECT_URI,
                "client_id" to jbaConfig.oAuthClientId,
            ),
            null,
            RefreshConfiguration.ContentType.FORM_URL_ENCODED,
            true
        )
    }

    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token,
        requestId: String?
    ): JetBrainsAccountSecureToken {
        // The stored token is derived from the previous one via updateFrom, with the request id
        // passed through even when null.
        return previousToken.updateFrom(newToken, requestId)
    }
}
