/*
 * Routes a kotlinx.rpc call to JBAuthenticationService.handleCredentials, casting the first
 * argument to JBAccountData; a null or other type makes the cast throw.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object JBAuthenticationServiceHandleCredentialsInvokator : RpcInvokator.Method<JBAuthenticationService> {
    override suspend fun call(service: JBAuthenticationService, parameters: Array<Any?>) {
        val account: JBAccountData = parameters[0] as JBAccountData
        service.handleCredentials(account = account)
    }
}
