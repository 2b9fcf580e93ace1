package com.jetbrains.toolbox.gateway.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Service interface for handling remote JetBrains account authentication.
 */
@Rpc
interface JBAuthenticationService {
    /**
     * Suspending call that passes the account data in one serializable value.
     */
    suspend fun handleCredentials(account: JBAccountData)
    
    /**
     * Streams token refresh requests from the remote side.
     */
    fun tokenRefreshRequests(): Flow<String>
}
