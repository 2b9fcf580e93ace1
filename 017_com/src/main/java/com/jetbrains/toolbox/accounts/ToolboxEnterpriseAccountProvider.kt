package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount

/**
 * A provider for Toolbox Enterprise accounts.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {

    /**
     * Get a token if possible, null otherwise.
     *
     * @param forceRenew if true the token will be renewed.
     */
    suspend fun getToken(
        session: DownloadSession,
        account: ToolboxEnterpriseAccount,
        forceRenew: Boolean = false
    ): OauthSecureToken?
}
