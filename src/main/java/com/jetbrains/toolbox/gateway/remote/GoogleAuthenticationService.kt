package com.jetbrains.toolbox.gateway.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Service interface for handling remote Google account authentication.
 */
@Rpc
interface GoogleAuthenticationService {
    /**
     * Suspending call that passes the account together with its authorization token in one
     * serializable value.
     */
    suspend fun handleCredentials(data: GoogleAccountData)
    
    /**
     * Streams token refresh requests from the remote side.
     */
    fun tokenRefreshRequests(): Flow<String>
}
