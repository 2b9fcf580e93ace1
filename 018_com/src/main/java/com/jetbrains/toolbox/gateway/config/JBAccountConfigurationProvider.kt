package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

/**
 * Hands the JetBrains account signed in here to a remote Toolbox and answers its token refresh requests.
 */
class JBAccountConfigurationProvider(account: JetBrainsAccountProvider) : RemoteToolboxConfigurationProvider {
    internal val jbAccountProvider = account

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        val service = rpc.withService<JBAuthenticationService>()
        coroutineScope {
            launch { streamTokenRefresh(service) }
            jbAccountProvider.activeAccount.filterNotNull().collectLatest {
                service.handleCredentials(JBAccountData(it, jbAccountProvider.getAuth(it.id).header))
            }
        }
    }
}
