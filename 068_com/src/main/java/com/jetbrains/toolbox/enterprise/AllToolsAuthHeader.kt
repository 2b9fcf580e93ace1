/*
 * Suspending callable that returns the enterprise account's authorization header, asking the
 * provider for a token on every call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

internal class AllToolsAuthHeader(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseAccount: ToolboxEnterpriseAccount
) {
    suspend operator fun invoke(): String? {
        // The token must be an OAuthSecureToken or the cast throws; a null header is returned as
        // is.
        return (enterpriseAccountProvider.getToken((enterpriseAccount).id) as OAuthSecureToken).authorizationHeader
    }
}
