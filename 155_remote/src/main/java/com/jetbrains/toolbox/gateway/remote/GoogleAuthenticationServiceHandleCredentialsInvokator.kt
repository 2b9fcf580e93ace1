/*
 * Routes an RPC method call to handleCredentials, casting the first parameter to
 * GoogleAccountData; a null or other-typed argument throws.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object GoogleAuthenticationServiceHandleCredentialsInvokator :
	RpcInvokator.Method<GoogleAuthenticationService> {
	override suspend fun call(
		service: GoogleAuthenticationService,
		parameters: Array<Any?>
	): Any? =
		service.handleCredentials(
			parameters[0] as GoogleAccountData
		)
}
