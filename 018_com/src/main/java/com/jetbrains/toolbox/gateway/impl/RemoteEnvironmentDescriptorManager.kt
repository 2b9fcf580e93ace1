package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.rpc.createOptionallyRPCBackedStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Private so callers choose, via safe or unsafe, whether a publish scope is given.
 */
internal class RemoteEnvironmentDescriptorManager private constructor(private val settingsService: SettingsService, private val publishCoroutineScope: CoroutineScope?) : EnvironmentDescriptorManager {
  override suspend fun getEnvironmentDescriptor(): StateFlow<EnvironmentDescriptor?> {
    // Builds a new flow on every call.
    val flow = createOptionallyRPCBackedStateFlow(publishCoroutineScope) {
      settingsService.getEnvironmentDescription()
    }
    // fromDto may return null, so an unparseable value becomes null in the flow rather than an
    // error.
    return flow.mapState { input ->
      EnvironmentDescriptor.fromDto(input)
    }
  }

  override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R {
    val snapshot = settingsService.getMostRecentEnvironmentDescription()
    // Unlike the flow, a null parse here throws IllegalStateException and block never runs.
    val environmentDescriptor = EnvironmentDescriptor.fromDto(snapshot) ?: error("failed to parse environment descriptor")
    return block(environmentDescriptor)
  }

  companion object {
    /**
     * Creates an instance that publishes its state flow in the given scope.
     * The notNullPublishCoroutineScope is required
     */
    fun safe(settingsService: SettingsService, notNullPublishCoroutineScope: CoroutineScope): RemoteEnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(settingsService, notNullPublishCoroutineScope)

    fun unsafe(settingsService: SettingsService): RemoteEnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(settingsService, null)
  }
}
