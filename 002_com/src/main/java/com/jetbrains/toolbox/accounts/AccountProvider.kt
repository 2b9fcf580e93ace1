package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.Authorizer
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An [AccountProvider] manages account authentication and state.
 *
 * @param A The subtype of [Account] the implementation uses.
 * @param SAT The subtype used of [SecureAccountToken].
 */
interface AccountProvider<A : Account, SAT : SecureAccountToken> : ProtocolHandler {
    val id: String
    val displayName: String

    /**
     * A [StateFlow] of the currently logged in accounts of this [AccountProvider] instance.
     */
    val accounts: StateFlow<List<A>>
    /**
     * This is per provider. AccountManager exposes its own combined flow.
     */
    val authEvent: SharedFlow<AuthEvent>
    val authState: StateFlow<String>
    val authorizer: Authorizer

    /**
     * Reads the current snapshot only. It returns null when no account has this id, and the first
     * match if ids repeat.
     */
    fun getAccount(id: String): A? =
        accounts.value.find { it.id == id }

    /**
     * Returns a [SecureAccountToken] for the account with the given id.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    suspend fun getToken(id: String): SAT?

    /**
     * Refreshes all accounts in use if required.
     */
    suspend fun refreshIfNeeded()

    fun cancelLogin()

    /**
     * Logs out the account with the given id.
     */
    suspend fun logout(id: String)

    /**
     * Allows to try loading the accounts from another provider.
     */
    fun tryLoadAccounts(accounts: List<Account>)
}
