/*
 * Lets the RPC layer invoke refreshProjects on a ProjectManipulationService, ignoring the
 * parameter array and returning the call's result unchanged.
 */
package com.jetbrains.toolbox.agentNetworkApi.projects

import kotlinx.rpc.descriptor.RpcInvokator

internal object ProjectManipulationServiceRefreshProjectsInvokator : RpcInvokator.Method<ProjectManipulationService> {
    override suspend fun call(service: ProjectManipulationService, parameters: Array<Any?>): Any? {
        return service.refreshProjects()
    }
}
