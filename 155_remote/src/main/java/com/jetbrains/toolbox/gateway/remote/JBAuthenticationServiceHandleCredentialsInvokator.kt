/*
 * Forwards an RPC call to handleCredentials with the first parameter cast to JBAccountData,
 * returning whatever that call yields.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object JBAuthenticationServiceHandleCredentialsInvokator : RpcInvokator.Method<JBAuthenticationService> {
	override suspend fun call(service: JBAuthenticationService, parameters: Array<Any?>): Any? =
		service.handleCredentials(parameters[0] as JBAccountData)
}
