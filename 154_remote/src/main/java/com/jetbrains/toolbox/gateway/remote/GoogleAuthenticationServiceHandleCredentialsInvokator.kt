/*
 * Routes a kotlinx.rpc call to GoogleAuthenticationService.handleCredentials, casting the first
 * argument to GoogleAccountData; a null or other type makes the cast throw.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object GoogleAuthenticationServiceHandleCredentialsInvokator : RpcInvokator.Method<GoogleAuthenticationService> {
    override suspend fun call(service: GoogleAuthenticationService, parameters: Array<Any?>) {
        val data: GoogleAccountData = parameters[0] as GoogleAccountData
        service.handleCredentials(data = data)
    }
}
