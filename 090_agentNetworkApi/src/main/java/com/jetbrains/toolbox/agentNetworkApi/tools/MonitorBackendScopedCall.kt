/*
 * Asks the backend, over kotlinx.rpc, to report status for a tool and project, returning updates
 * as a Flow of UnattendedHostStatusDto.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcCall

public suspend fun ToolLauncherService.`$rpcServiceStub`.monitorStatus(request: ToolAndProjectInfo): Flow<UnattendedHostStatusDto> {
    val call = RpcCall(
        descriptor = ToolLauncherService.`$rpcServiceStub`.Companion,
        callableName = "monitorBackend",
        serviceId = __rpc_stub_id,
        data = ToolLauncherService.`$rpcServiceStub`.`monitorBackend$rpcMethod`(request)
    )

    // The result type is a Flow, so status arrives as a stream of values rather than one reply.
    return __rpc_client.call<Flow<UnattendedHostStatusDto>>(call)
}
