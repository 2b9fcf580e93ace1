/*
 * Routes a kotlinx.rpc call to GoogleAuthenticationService.tokenRefreshRequests, ignoring the
 * argument array and returning the service's Flow unchanged.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object GoogleAuthenticationServiceTokenRefreshRequestsInvokator : RpcInvokator.Method<GoogleAuthenticationService> {
    override suspend fun call(service: GoogleAuthenticationService, parameters: Array<Any?>) =
        service.tokenRefreshRequests()
}
