/*
 * Refreshes tokens for enterprise accounts through the shared OAuth refresher under the label
 * "JetBrains IDE Services", giving it a per-account endpoint and merging each response into the
 * stored token.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlinx.datetime.Clock

internal class ToolboxEnterpriseTokenRefresher(
    downloadManager: BasicDownloadManager,
    clock: Clock
) : OAuthTokenRefresherImpl<ToolboxEnterpriseAccount, OAuthSecureToken>("JetBrains IDE Services", downloadManager, clock) {
    /**
     * Points the refresh request at the account's server URL plus /api/login/refresh, with an
     * empty map and JSON content type.
     */
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
        return RefreshConfiguration(
            "${account.tbeServerUrl}/api/login/refresh",
            emptyMap(),
            contentType = RefreshConfiguration.ContentType.JSON
        )
    }

    override fun updateToken(
        previousToken: OAuthSecureToken, newToken: OAuth2Token, requestId: String?
    ): OAuthSecureToken {
        // The previous secure token is updated from the response through updateFrom, not replaced
        // by a new object.
        return previousToken.updateFrom(newToken)
    }

}
