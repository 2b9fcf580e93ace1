package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.SecureAccountToken

/**
 * Gets tokens that are scoped to the audience they are needed for.
 */
interface AudienceTokenExchanger<A : Account, SAT : SecureAccountToken> {

    /**
     * Exchange the current master token for a new token with the given [audience].
     *
     * @return the lookup result of an [AuthToken] for the given audience.
     */
    suspend fun exchange(account: A, secureAccountToken: SAT, audience: String): LookupResult<AuthToken>
}
