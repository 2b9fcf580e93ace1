/*
 * Routes a generic RPC invocation to NetworkProgressStateService.cancel and returns whatever that
 * call returns.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object NetworkProgressStateServiceCancelInvokator : RpcInvokator.Method<NetworkProgressStateService> {
    override suspend fun call(service: NetworkProgressStateService, parameters: Array<Any?>): Any? {
        // Arguments are positional: slot 0 is the NetworkProgressId and slot 1 a
        // LocalizableStringDto.KeepAsIs, and a missing, null or mistyped slot throws.
        return service.cancel(
            parameters[0] as NetworkProgressId,
            parameters[1] as LocalizableStringDto.KeepAsIs,
        )
    }
}
