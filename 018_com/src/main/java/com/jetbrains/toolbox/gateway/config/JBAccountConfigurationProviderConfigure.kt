/*
 * Extensions on JBAccountConfigurationProvider that serve a remote service's token refresh
 * requests by fetching auth for each requested account id.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.coroutineScope

internal suspend fun JBAccountConfigurationProvider.streamTokenRefresh(service: JBAuthenticationService) {
    // refreshTokens collects a remote stream; it stays open while the collection runs.
    coroutineScope {
        refreshTokens(service)
    }
}

internal suspend fun JBAccountConfigurationProvider.refreshTokens(service: JBAuthenticationService) {
    // collectLatest drops a pending getAuth when a newer id arrives.
    service.tokenRefreshRequests().collectLatest { accountId ->
        jbAccountProvider.getAuth(accountId, true)
    }
}
