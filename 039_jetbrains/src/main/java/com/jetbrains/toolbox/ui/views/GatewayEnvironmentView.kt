/*
 * Renders the environment screen of the gateway view from a dev-environment view model. The main
 * composable collects the environment state and its nested action flow, trims the action list for
 * the header, optionally overrides the island color, and hands everything to
 * gatewayEnvironmentContent. A second composable shows a centered loader with a setup status text.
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
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight

@Composable
fun GatewayEnvironmentView(
    environmentViewModel: DevEnvironmentViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsListViewModel: StateFlow<ToolsListViewModel>,
    settingsModelStateFlow: StateFlow<SettingsViewModel>,
    selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel>,
    selectedTab: MutableState<GatewayEnvironmentTab>,
    osIntegrationManager: OSIntegrationManager,
    navigateBackOnLogin: Boolean = false
) {
    // Collecting as state makes this composable recompose on each new environment state; the
    // actions flow is read from the current state value, so it is collected anew when that value
    // changes.
    val environmentState = environmentViewModel.state.collectAsState()
    val actions = environmentState.value.actions.collectAsState()
    // Drops leading and consecutive delimiters
    val actionList = actions.value.filter {
        !it.parentDuplicate && it.suitableForEnvironmentView
    }.fold(emptyList<ActionModel>()) { actionsForHeader, currentAction ->
        when {
            // Once an action has been kept, a delimiter is skipped only if the last kept item is
            // also a delimiter; e.g. [D, A, D, D, B] becomes [A, D, B], while a trailing
            // delimiter, as in [A, D], stays.
            actionsForHeader.lastOrNull() != null -> {
                if ((actionsForHeader.lastOrNull()?.delimiter ?: false) && currentAction.delimiter) {
                    actionsForHeader
                } else {
                    actionsForHeader + currentAction
                }
            }

            else -> if (currentAction.delimiter) actionsForHeader else actionsForHeader + currentAction
        }
    }
    // The spread yields no provider when gradients are off, so LocalIslandColor keeps the value
    // from any enclosing provider.
    CompositionLocalProvider(
        *(if (LocalUseBackgroundGradients.current)
            listOf(
                LocalIslandColor provides environmentState.value.islandColors.asCrystalThemeColor()
            )
        else emptyList())
            .toTypedArray()
    ) {
        gatewayEnvironmentContent(
            environmentViewModel,
            actionList,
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
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Bottom padding of one tab height lifts the loader above the box's true center; the
        // loader's scope is passed on as this.
        Loader(
            modifier = Modifier.padding(bottom = defaultTabHeight)
        ) {
            settingUpLoaderContent(status, this)
        }
    }
}
