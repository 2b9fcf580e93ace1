/*
 * Looks up an installed tool remotely by tool id, version name and build number, and receives a
 * StateFlow whose value pairs a RemoteChannelId with a ToolDescriptionDto that may be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

public suspend fun ToolManipulationService.`$rpcServiceStub`.findInstalledTool(
    toolId: String,
    versionName: String,
    buildNumber: String
): StateFlow<Pair<RemoteChannelId, ToolDescriptionDto?>> {
    // The three strings go to the argument holder in their declared order.
    return __rpc_client.call(
        RpcCall(
            ToolManipulationService.`$rpcServiceStub`,
            "findInstalledTool",
            ToolManipulationService.`$rpcServiceStub`.`findInstalledTool$rpcMethod`(toolId, versionName, buildNumber),
            __rpc_stub_id
        )

    )
}
