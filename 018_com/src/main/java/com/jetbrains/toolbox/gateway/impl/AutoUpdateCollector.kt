/*
 * Flow collector that hands each auto-update event to the manager's tool counterpart manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto

import kotlinx.coroutines.flow.FlowCollector

internal class AutoUpdateCollector(
    private val manager: RemoteToolStateManager,
) : FlowCollector<AutoUpdateDto> {

    override suspend fun emit(value: AutoUpdateDto) {
        // The event's target is converted with the manager's toBuild before onUpdate receives it;
        // the next event is not handled until this call returns.
        manager.toolCounterpartManager.onUpdate(
            manager.toBuild(value.target),
        )
    }
}
