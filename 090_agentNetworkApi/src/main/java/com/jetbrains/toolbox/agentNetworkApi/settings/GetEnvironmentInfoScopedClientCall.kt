/*
 * Turns the remote getEnvironmentInfo method into a suspend callable that returns one
 * EnvironmentDto, built the same way as the other scoped calls.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import kotlinx.rpc.RpcCall

public class GetEnvironmentInfoScopedClientCall(private val stub: RpcServiceStub) {
    public suspend operator fun invoke(): EnvironmentDto {
        val client = stub.__rpc_client
        val rpcCall = RpcCall(RpcServiceStub.serviceDescriptor, "getEnvironmentInfo", RpcServiceStub.GetEnvironmentInfoRpcMethod, stub.__rpc_stub_id)
        return client.call(rpcCall)
    }
}
