package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.environment.overriddenBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Private so callers go through safe, which requires the scope the descriptor is published in.
 */
internal class RemoteEnvironmentDescriptorManager private constructor(private val settingsService: SettingsService, publishCoroutineScope: CoroutineScope) : EnvironmentDescriptorManager {
  // The remote descriptor overlaid on the defaults, as the local environment file is; the defaults
  // stand until the environment sends its first descriptor.
  override val environmentDescriptor: StateFlow<EnvironmentDescriptor> = settingsService.getEnvironmentDescription()
    .map { EnvironmentDescriptor().overriddenBy(it) }
    .stateIn(publishCoroutineScope, SharingStarted.Eagerly, EnvironmentDescriptor())

  override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R {
    val snapshot = settingsService.getMostRecentEnvironmentDescription()
    return block(EnvironmentDescriptor().overriddenBy(snapshot))
  }

  companion object {
    /**
     * Creates an instance that publishes its state flow in the given scope.
     * The notNullPublishCoroutineScope is required
     */
    fun safe(settingsService: SettingsService, notNullPublishCoroutineScope: CoroutineScope): RemoteEnvironmentDescriptorManager =
      RemoteEnvironmentDescriptorManager(settingsService, notNullPublishCoroutineScope)
  }
}
