/*
 * Shows one development environment. It collects the environment state and that state's action
 * list, keeps only actions that are not parent duplicates and suit this view, and trims redundant
 * delimiters before passing everything to GatewayEnvironmentContent. When background effects are
 * on, the state's island colors are supplied to that content as a composition local. A private
 * helper shows a centered loader with a status text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.DefaultTabHeight
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.LocalIslandColor

@Composable
fun GatewayEnvironmentView(
  environmentViewModel: DevEnvironmentViewModel,
  projectListViewModel: ProjectListViewModel,
  toolsListViewModel: StateFlow<out ToolsListViewModel>,
  settingsModelStateFlow: StateFlow<SettingsViewModel?>,
  selfUpdatesModelStateFlow: StateFlow<out SelfUpdateViewModel?>,
  selectedTab: MutableState<GatewayEnvironmentTab>,
  osIntegrationManager: OSIntegrationManager,
  navigateBackOnLogin: Boolean = false,
  contentModifier: Modifier = Modifier,
) {
  val environmentState = environmentViewModel.state.collectAsState()
  // Actions are a flow held inside the state, so this recomposes when either the state or its
  // action list emits.
  val actions = environmentState.value.actions.collectAsState()
  // Worked example: [delimiter, A, delimiter, delimiter, B, delimiter] becomes [A, delimiter, B,
  // delimiter]; a trailing delimiter is kept, and an empty or delimiter-only list becomes empty.
  val postProcessedActions = actions.value
    .filter { !it.parentDuplicate && it.suitableForEnvironmentView }
  // Drops delimiters at the start and delimiters that directly follow another delimiter
  val cleanedDelimiters = postProcessedActions.fold(emptyList<ActionModel>()) { acc, actionModel ->
    if (acc.lastOrNull()?.let { !it.delimiter } != true && actionModel.delimiter) acc else acc + actionModel
  }

  // With effects off the list stays empty, so LocalIslandColor keeps whatever value an outer
  // provider set.
  val effectsProviders = if (LocalShowBackgroundEffects.current) {
    listOf(LocalIslandColor provides environmentState.value.islandColors.asCrystalThemeColor())
  } else emptyList()
  // The spread passes zero or one provider, letting one call site cover both cases.
  CompositionLocalProvider(*effectsProviders.toTypedArray()) {
    GatewayEnvironmentContent(
      environmentViewModel,
      cleanedDelimiters,
      contentModifier,
      environmentState,
      toolsListViewModel,
      projectListViewModel,
      settingsModelStateFlow,
      selfUpdatesModelStateFlow,
      selectedTab,
      navigateBackOnLogin,
      osIntegrationManager
    )
  }
}

@Composable
private fun SettingUpEnvironment(status: String) {
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Loader(modifier = Modifier.padding(bottom = DefaultTabHeight)) {
      // The Loader's receiver scope is passed on explicitly as the second argument.
      settingUpEnvironmentContent(status, this)
    }
  }
}
