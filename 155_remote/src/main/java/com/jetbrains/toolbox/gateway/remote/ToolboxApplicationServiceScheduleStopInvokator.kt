/*
 * Forwards an RPC call to scheduleStop, ignoring the parameter array because the method takes no
 * arguments.
 */
package com.jetbrains.toolbox.gateway.remote

import kotlinx.rpc.descriptor.RpcInvokator

internal object ToolboxApplicationServiceScheduleStopInvokator :
	RpcInvokator.Method<ToolboxApplicationService> {
	override suspend fun call(
		service: ToolboxApplicationService,
		parameters: Array<Any?>
	): Any? =
		service.scheduleStop(
		)
}
