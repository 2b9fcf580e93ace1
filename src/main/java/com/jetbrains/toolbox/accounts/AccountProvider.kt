/*
 * Contract for one kind of account source that publishes accounts and auth state as flows, issues
 * tokens per account id and handles protocol links.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account> : ProtocolHandler {
    val displayName: String
    val accounts: StateFlow<List<A>>
    val authEvent: SharedFlow<AuthEvent>
    suspend fun getAuth(id: String, forceRefresh: Boolean = false): AuthToken
    suspend fun logout(id: String)
    /**
     * Reads the current snapshot, returning null for an unknown id and the first match on
     * duplicates.
     */
    fun getAccount(id: String): A? = accounts.value.firstOrNull { it.id == id }
    fun tryLoadAccounts(loadedAccounts: List<Account>)
    val authState: StateFlow<String?>
    fun cancelLogin()
    val interceptor: AuthInterceptor
}
