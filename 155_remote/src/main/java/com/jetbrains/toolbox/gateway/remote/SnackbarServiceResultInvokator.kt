/*
 * Forwards an RPC call to result, casting parameters by position: index 0 to String, index 1 to
 * SnackbarResult.
 */
package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.SnackbarResult
import kotlinx.rpc.descriptor.RpcInvokator

internal object SnackbarServiceResultInvokator : RpcInvokator.Method<SnackbarService> {
	override suspend fun call(service: SnackbarService, parameters: Array<Any?>): Any? =
		service.result(
			parameters[0] as String,
			parameters[1] as SnackbarResult
		)
}
