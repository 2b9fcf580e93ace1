/*
 * Turns the remote getMostRecentEnvironmentDescription method into a suspend callable that returns
 * a single EnvironmentDescriptorDto value, not the StateFlow that getEnvironmentDescription gives.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.rpc.RpcCall

public class GetMostRecentEnvironmentDescriptionScopedClientCall(private val stub: RpcServiceStub) {
    public suspend operator fun invoke(): EnvironmentDescriptorDto {
        val client = stub.__rpc_client
        val rpcCall = RpcCall(RpcServiceStub.serviceDescriptor, "getMostRecentEnvironmentDescription", RpcServiceStub.GetMostRecentEnvironmentDescriptionRpcMethod, stub.__rpc_stub_id)
        return client.call(rpcCall)
    }
}
