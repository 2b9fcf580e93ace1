/*
 * Turns the remote getEnvironmentDescription method into a suspend callable that returns a
 * StateFlow of environment descriptors from the stub's client.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.RpcCall

public class GetEnvironmentDescriptionScopedClientCall(private val stub: RpcServiceStub) {
    public suspend operator fun invoke(): StateFlow<EnvironmentDescriptorDto> {
        val client = stub.__rpc_client
        // The string name and the method object both name the same method, so change them
        // together.
        val rpcCall = RpcCall(RpcServiceStub.serviceDescriptor, "getEnvironmentDescription", RpcServiceStub.GetEnvironmentDescriptionRpcMethod, stub.__rpc_stub_id)
        return client.call(rpcCall)
    }
}
