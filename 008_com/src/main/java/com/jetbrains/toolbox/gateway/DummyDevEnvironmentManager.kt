package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/// A dummy [DevEnvironmentManager] that contains only the given local environment provider.
/// Does not support dynamically modifying list of providers or showing new dialogs.
class DummyDevEnvironmentManager(
  localEnvironmentProvider: DevEnvironmentProvider,
) : DevEnvironmentManager
{
  // Holds exactly the single local provider for the life of this manager.
  override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(listOf(localEnvironmentProvider))

  // Both calls are no-ops, so providers never changes.
  override fun addProvider(provider: DevEnvironmentProvider) {}
  override fun removeProvider(provider: DevEnvironmentProvider) {}

  override val uiDialogsHandler: GatewayUiDialogsHandler = object : GatewayUiDialogsHandler {
    // Always null, so this manager never presents a dialog.
    override val currentDialog: StateFlow<GatewayUiDialogsHandler.DialogModel?> = MutableStateFlow(null)
  }
}
