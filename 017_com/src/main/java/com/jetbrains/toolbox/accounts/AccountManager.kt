/*
 * Declares a coroutine scope that also handles protocol requests, publishing account providers and
 * accounts as observable state and login events as a shared stream.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountManager : ProtocolHandler, CoroutineScope {
    val providers: StateFlow<List<AccountProvider<Account>>>
    val accounts: StateFlow<List<Account>>

    /**
     * Emissions carry Unit, so subscribers learn only that the event happened, not which account
     * it concerns.
     */
    val loggedIn: SharedFlow<Unit>
    fun registerProvider(provider: AccountProvider<out Account>)
    fun unregisterProvider(provider: AccountProvider<out Account>)
    fun registerSpaceProvider(domainUrl: String): SpaceAccountProvider
}
