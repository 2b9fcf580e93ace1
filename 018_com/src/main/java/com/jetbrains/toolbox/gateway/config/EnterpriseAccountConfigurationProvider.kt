/*
 * Links local enterprise account state to a remote enterprise authentication service over RPC.
 * configure launches a child coroutine that answers remote token refresh requests, and meanwhile
 * sends each new pairing of active account and enterprise config through connect. Because
 * coroutineScope waits for its child, configure suspends until both collections end.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.agentNetworkApi.enterprise.EnterpriseAuthenticationService
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

class EnterpriseAccountConfigurationProvider(
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) : RemoteToolboxConfigurationProvider {

    override suspend fun configure(
        rpc: RpcClient,
        devEnvironment: DevEnvironment,
    ) {
        coroutineScope {
            val service = rpc.withService<EnterpriseAuthenticationService>()
            launch {
                coroutineScope {
                    // collectLatest cancels a getAuth still running when a newer account id
                    // arrives, so only the latest request completes.
                    service.tokenRefreshRequests().collectLatest { accountId ->
                        enterpriseAccountProvider.getAuth(
                            accountId,
                            hasBadAuth = true,
                        )
                    }
                }
            }

            combine(
                enterpriseAccountProvider.activeAccount,
                enterpriseConfigManager.config,
            ) { account, cfg ->
                if (cfg.value == null) return@combine null

                // With no active account, the token becomes the literal "none" and the other
                // fields null; a missing config yields null, which the collector skips.
                EnterpriseProcessorConnectParams(
                    cfg = cfg.value!!.value,
                    accessToken = account?.authData?.token ?: "none",
                    refreshToken = account?.authData?.refreshToken,
                    accountId = account?.id,
                    userName = account?.username,
                )
            }.collectLatest { params ->
                if (params == null) return@collectLatest

                // A new account or config cancels any connect still in progress and sends the
                // newer params.
                service.connect(params)
            }
        }
    }

}
