/*
 * Builds the composable content for one gateway environment screen, once the environment with the
 * given id is available. invoke suspends on the provider's environment list combined with its
 * loading flag, then allows a short extra wait. If no environment is found, it returns
 * backLambda's result; otherwise it returns a lambda that renders GatewayEnvironmentView with view
 * models from toolboxUi and manager. currentScreen must be a Screen.GatewayEnvironment, because
 * the lambda casts it whenever it runs.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

class EnvironmentScreenContent(
  private val toolboxUi: ToolboxUi,
  private val provider: DevEnvironmentProvider,
  private val id: DevEnvironmentId,
  private val navigator: Navigator,
  private val scope: CoroutineScope,
  private val manager: EnvironmentViewManager,
  private val uiCoroutineScope: CoroutineScope,
  private val currentScreen: Screen,
) {

  /**
   * The lookup finishes before any UI exists, because the result is returned as a lambda. For
   * example, if the list lacks the id and isLoading is already false, first completes at once with
   * (null, false).
   */
  suspend operator fun invoke(): @Composable () -> Unit {
    // Wait until the environment appears in the provider or the provider is no longer loading.
    val (awaitedEnvironment, isLoading) = combine(
      toolboxUi.providerViewManager.environments,
      provider.isLoading,
    ) { environments, isLoading ->
      environments.find { it.id == id } to isLoading
    }
      .first { (matchingEnvironment, isLoadingState) ->
        matchingEnvironment != null || !isLoadingState
      }

    // Give a missing environment a short grace period (300ms) to appear before falling back.
    val environment = awaitedEnvironment ?: withTimeoutOrNull(300.milliseconds) {
      // This point is reached only when loading had stopped with no match. If no match arrives
      // within 300 ms, the timeout yields null.
      toolboxUi.providerViewManager.environments.first { environments ->
        environments.any { it.id == id }
      }
    }?.find { it.id == id }

    if (environment == null) {
      // isLoading is the flag captured when the combined wait ended, not a fresh read.
      return backLambda(id, isLoading, navigator)
    }

    // This view model is created once per invoke call. The settings and self-update view models
    // below are requested each time the lambda runs.
    val viewModel = toolboxUi.providerViewManager.environmentView(environment.id, scope)
    return {
      GatewayEnvironmentView(
        environmentViewModel = viewModel,
        remoteProjectListViewModel = toolboxUi.projectViewManager.remoteProjectList(id),
        toolsListViewModel = manager.toolsListViewModel,
        settingsViewModel = manager.getSettingsViewModel(uiCoroutineScope),
        selfUpdateViewModel = manager.getSelfUpdateViewModel(uiCoroutineScope),
        selectedTab = (currentScreen as Screen.GatewayEnvironment).observableSelectedTab,
        osIntegrationManager = toolboxUi.osIntegrationManager,
        highlightedElement = (currentScreen as Screen.GatewayEnvironment).observableHighlightedElement,
      )
    }
  }
}
