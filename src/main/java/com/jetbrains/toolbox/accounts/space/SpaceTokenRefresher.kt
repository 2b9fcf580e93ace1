/*
 * Refreshes Space OAuth tokens: the base refresher sends the request built here for each account
 * and merges the answer into the stored token.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountConstants
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

internal class SpaceTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock
) : OAuthTokenRefresherImpl<SpaceAccount, OAuthSecureToken>("JetBrains Space", downloadManager, clock) {
    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration {
        // The refresh goes to the account's own instance as a form-encoded refresh_token grant,
        // with the same Basic client credentials as the login.
        return RefreshConfiguration(
            refreshUrl = account.instanceUrl + "/oauth/token",
            parameters = mapOf(
                "grant_type" to "refresh_token",
                "client_id" to SpaceAccountConstants.SPACE_OAUTH_CLIENT_ID,
            ),
            authorization = appAuth,
            contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    /**
     * The result comes from the previous token through updateFrom rather than from the response
     * alone; requestId is unused.
     */
    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
        requestId: String?
    ): OAuthSecureToken = previousToken.updateFrom(newToken)
}
