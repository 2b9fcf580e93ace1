package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/// A dummy [DevEnvironmentManager] without providers.
class DummyDevEnvironmentManager : DevEnvironmentManager
{
  // Stays empty for the life of this manager.
  override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList())

  // Keeps no provider, so one handed over is closed at once.
  override fun addProvider(provider: DevEnvironmentProvider) {
    provider.close()
  }

  // Holds none, so there is nothing to drop.
  override fun removeProvider(providerId: DevEnvironmentProviderId) {
  }
}
