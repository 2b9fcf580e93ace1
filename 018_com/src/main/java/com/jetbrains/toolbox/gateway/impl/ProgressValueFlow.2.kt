package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.rpc.createRPCBackedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Creates an RPC-backed state flow of the value of the given [progress] in [parentCoroutineScope].
 */
internal suspend fun RemoteToolStateManager.createProgressValueFlow(parentCoroutineScope: CoroutineScope, progress: NetworkProgressId): StateFlow<Float> =
  createRPCBackedStateFlow(parentCoroutineScope, progressValueUpdater(progress))
