package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class ToolboxUi(
  internal val applicationsRefresher: ApplicationsRefresher,
  internal val providerViewManager: ProviderViewManager,
  internal val toolboxAppViewManager: ToolboxAppViewManager
) {

  /**
   * Leftover IDE directories of a remote environment, created once and kept across recompositions.
   */
  @Composable
  private fun rememberLeftoverIdeDirectoriesModel(
    computationScope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") unusedId: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager
  ): StateFlow<*> {
    // The remember block has no keys, so the model is built only on first composition here; a
    // later different scope, manager or id reuses the first model.
    return remember { environmentViewManager.getLeftoverIDEDirectoriesModel(computationScope) }
  }

  /**
   * Leftover IDE directories of the local machine, wrapped as an already loaded model.
   */
  @Composable
  private fun rememberLocalLeftoverIdeDirectoriesModel(): StateFlow<*> {
    return remember {
      // The directory list is read once and fixed as a finished Success state, so collectors never
      // see a loading state or later changes.
      SingleStateFlow(EnvironmentViewManager.ModelState.Success(toolboxAppViewManager.leftoverIDEDirectories()))
    }
  }

  /**
   * Reading the value during composition subscribes the calling scope, so it recomposes when the
   * state changes.
   */
  private fun pluginVersion(pluginVersionState: State<BuildNumber>): BuildNumber {
    return pluginVersionState.value
  }

  @Composable
  private fun ProviderLoadingPage(staticData: ProviderStaticData, computationScope: CoroutineScope) {
    val name = staticData.name
    val backgroundColors = staticData.backgroundColors
    val model = toolboxAppViewManager.selfUpdateViewModel()
    val selectorModel = providerViewManager.providerSelector(computationScope)
    GatewayProviderLoadingPage(name, model, applicationsRefresher, selectorModel, backgroundColors)
  }

  /**
   * Shows the content of a remote environment with its id provided to everything below.
   */
  @Composable
  private fun RemoteEnvironmentContent(
    navigator: Navigator,
    computationScope: CoroutineScope,
    currentScreen: Screen,
    id: DevEnvironmentId,
    manager: EnvironmentViewManager
  ) {
    // Everything composed inside this block reads this id from LocalRemoteEnvironmentId; outside
    // it the outer value applies.
    CompositionLocalProvider(LocalRemoteEnvironmentId provides id) {
      RemoteEnvironmentScreen(id, navigator, computationScope, manager, currentScreen)
    }
  }

  @Composable
  private fun EnvironmentLoadingPage(providerStaticData: ProviderStaticData) {
    GatewayEnvironmentLoadingPage(providerStaticData.name, providerStaticData.backgroundColors)
  }

  /**
   * As with pluginVersion, a read during composition triggers recomposition on change.
   */
  private fun highlightRecompositions(highlightRecompositionsState: State<Boolean>): Boolean {
    return highlightRecompositionsState.value
  }
}
