/*
 * Routes a kotlinx.rpc call to JBAuthenticationService.tokenRefreshRequests, ignoring the
 * arguments and returning the service's Flow unchanged.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object JBAuthenticationServiceTokenRefreshRequestsInvokator : RpcInvokator.Method<JBAuthenticationService> {
    override suspend fun call(service: JBAuthenticationService, parameters: Array<Any?>) =
        service.tokenRefreshRequests()
}
