/*
 * Declares an RPC service for joining or leaving an enterprise organization and streaming token
 * refresh requests.
 */
package com.jetbrains.toolbox.agentNetworkApi.enterprise

import com.jetbrains.toolbox.accounts.AuthToken
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface EnterpriseAuthenticationService {
    suspend fun joinOrganization(baseUrl: String, configBytes: ByteArray, authorization: AuthToken)
    suspend fun leaveOrganization()
    /**
     * Not suspending; callers collect the returned flow to receive refresh requests over time.
     */
    fun tokenRefreshRequests(): Flow<String>
}
