package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow

/**
 * The [AccountManager] provides account related functionality to the application.
 */
interface AccountManager : ProtocolHandler {
    /**
     * A list of all account providers.
     */
    val providers: List<AccountProvider<Account>>

    /**
     * A flow of [AuthEvent]s.
     */
    val authEvent: SharedFlow<AuthEvent>
}
