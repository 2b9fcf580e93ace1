package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * The local provider first, then the providers the plugin loaders add as they load plugins and remove as they
 * unload them, in the order they were added.
 */
class DevEnvironmentManagerImpl(localEnvironmentProvider: DevEnvironmentProvider) : DevEnvironmentManager {
  private val providersState = MutableStateFlow(listOf(localEnvironmentProvider))

  override val providers: StateFlow<List<DevEnvironmentProvider>> = providersState.asStateFlow()

  override fun addProvider(provider: DevEnvironmentProvider) {
    providersState.update { it + provider }
  }

  override fun removeProvider(providerId: DevEnvironmentProviderId) {
    // Closed after the list no longer holds it, so no reader gets a closed provider.
    providersState.getAndUpdate { providers -> providers.filterNot { it.id == providerId } }
      .filter { it.id == providerId }
      .forEach { it.close() }
  }
}
