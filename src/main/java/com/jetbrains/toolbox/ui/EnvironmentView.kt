package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentView
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * The page of a remote environment: the provider's loading page until the environment has shown up in its provider and its view
 * model is ready, then [GatewayEnvironmentView] over the environment's managers, on the screen's initial tab. [onBack] when the
 * provider is unknown or done loading without the environment.
 */
@Composable
internal fun ToolboxUi.EnvironmentView(
  providerId: DevEnvironmentProviderId,
  devEnvironmentId: DevEnvironmentId,
  manager: EnvironmentViewManager,
  onBack: () -> Unit,
) {
  val data = providerViewManager.providerStaticData(providerId) ?: return onBack()
  val uiScope = rememberCoroutineScope()
  val screen = LocalNavigator.current.current.value as? Screen.GatewayEnvironment
  val selectedTab = remember(devEnvironmentId) { mutableStateOf(screen?.initialSelectedTab ?: GatewayEnvironmentTab.Tools) }
  key(devEnvironmentId) {
    WithLoadingScreen({ GatewayEnvironmentLoadingPage(data.name, data.backgroundColors) }) {
      val provider = environmentManager.providers.value.firstOrNull { it.id == providerId }
      // Waits until the environment shows up, or its provider is done loading without it and it has not shown up in 300 ms.
      val environment = provider?.let {
        combine(providerViewManager.environments, it.isLoading) { environments, isLoading -> environments.find { e -> e.id == devEnvironmentId } to isLoading }
          .first { (environment, isLoading) -> environment != null || !isLoading }.first
          // Loading may have ended before the environment list first fills: a short grace for the environment to show up.
          ?: withTimeoutOrNull(300.milliseconds) { providerViewManager.environments.first { e -> e.any { it.id == devEnvironmentId } } }
            ?.find { e -> e.id == devEnvironmentId }
      }
      if (environment == null) {
        { LaunchedEffect(Unit) { onBack() } }
      } else {
        val viewModel = providerViewManager.environmentView(devEnvironmentId, uiScope);
        {
          GatewayEnvironmentView(
            viewModel,
            remember { projectViewManager.remoteProjectList(devEnvironmentId) },
            manager.toolsListViewModel,
            remember { manager.getSettingsViewModel(uiScope) },
            remember { manager.getSelfUpdateViewModel(uiScope) },
            selectedTab,
            osIntegrationManager,
          )
        }
      }
    }
  }
}
