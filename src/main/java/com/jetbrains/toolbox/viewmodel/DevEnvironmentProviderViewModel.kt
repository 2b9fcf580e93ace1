package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * A remote development provider's page: its environments and the form for a new one.
 */
interface DevEnvironmentProviderViewModel {
  val state: StateFlow<ProviderViewState>

  /**
   * The new-environment page while the provider view shows it (set and cleared by the view); errors go to its notifications.
   */
  var newEnvironmentUiPageViewModel: GatewayUiPageViewModel?

  fun toggleNewEnvironmentForm()

  fun refreshProviderPage(uiCoroutineScope: CoroutineScope)

  /**
   * Tells the provider whether its page is on screen.
   */
  fun notifyProviderVisible(visible: Boolean)

  /**
   * Tells the provider that the environment is on screen, until the returned handle is closed.
   */
  fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable

  suspend fun showGenericError(throwable: Throwable)

  fun installPluginUpdate()
}
