/*
 * Declares a provider of SpaceAccount objects that is also a CoroutineScope, with a suspending
 * getToken that may return null and takes forceRenew, which defaults to false.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadSession
import kotlinx.coroutines.CoroutineScope

interface SpaceAccountProvider : AccountProvider<SpaceAccount>, CoroutineScope {

    /**
     * Returns the token of [account], if any.
     */
    suspend fun getToken(
        session: DownloadSession,
        account: SpaceAccount,
        forceRenew: Boolean = false,
    ): SecureAccountToken?

}
