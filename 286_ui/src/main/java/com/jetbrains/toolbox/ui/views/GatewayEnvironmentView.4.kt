/*
 * Private composables and small helpers here build parts of a remote environment view from
 * view-model state. Each tab's content picks one thing to show: the real list when data exists, a
 * setup-progress screen while loading, or a placeholder otherwise, in that order. The read and
 * write extension functions only get or set one Compose State value. The action helpers search a
 * list of actions for a built-in id and run the first match.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
private fun EnvironmentStateInfo(status: ConnectionStatus, description: EnvironmentDescription, actions: List<ActionModel>) {

  val i18n = LocalI18n.current
  val message = status.text.localize(i18n)

  // Only enabled actions that are not read-only, are not delimiters and are marked suitable for
  // this view reach the content. A disabled action is dropped even if it is marked suitable.
  val filteredActions = actions
    .filter { !it.readOnly && it.enabled && !it.delimiter && it.suitableForEnvironmentView }
    .toTypedArray()

  // A null description skips localization and is passed on as null.
  val localizedDescription = description.description?.localize(i18n)

  SpacedColumn(1.5.unit) {
    environmentStateInfoContent(
      filteredActions,
      message,
      localizedDescription,
      i18n,
      this
    )
  }

}

/**
 * Reading value inside a composable makes that composable recompose when the state changes, so
 * these wrappers keep that tracking.
 */
fun MutableState<LowResourceWarning?>.readLowResourcesWarning(): LowResourceWarning? =
  value

fun MutableState<LowResourceWarning?>.writeLowResourcesWarning(warningLevel: LowResourceWarning?) {
  value = warningLevel
}

private fun MutableState<String>.readProgressStatus(): String = value
fun MutableState<String>.writeProgressStatus(newValue: String) {
  value = newValue
}

fun MutableState<String?>.writeErrorStatus(newValue: String?) {
  value = newValue
}

private fun State<ToolsListViewModel?>.readToolsList(): ToolsListViewModel? = value
private fun State<ProjectListViewState>.readProjects(): ProjectListViewState = value

fun State<SettingsViewModel?>.readSettingsModel(): SettingsViewModel? = value
private fun State<SelfUpdateViewModel?>.readSelfUpdatesModel(): SelfUpdateViewModel? = value
private fun State<List<ActionModel>>.readActions(): List<ActionModel> = value
private fun State<List<ActionModel>>.readPluginProvidedActions(): List<ActionModel> = value

@Composable
private fun ProjectsListTabContent(
  projectListViewModel: ProjectListViewModel,
  isLoading: Boolean,
  projects: State<ProjectListViewState>,
  toolsList: State<ToolsListViewModel?>,
  progressStatus: MutableState<String>
) {

  // A non-null tools list is enough to show the projects list. With zero projects and a loaded
  // tools list, RemoteProjectsList is still shown.
  val isAvailable = projects.readProjects().isNotEmpty() || toolsList.readToolsList() != null

  // Branch order sets the priority: available data wins over loading, and the progress screen
  // appears only when nothing is available yet.
  when {
    isAvailable -> RemoteProjectsList(projectListViewModel)

    isLoading -> SettingUpEnvironment(progressStatus.readProgressStatus())
    else -> ContentUnavailable()
  }

}

@Composable
private fun ToolsListTabContent(
  isLoading: Boolean,
  toolsList: State<ToolsListViewModel?>,
  progressStatus: MutableState<String>
) {

  val isAvailable = toolsList.readToolsList() != null

  when {
    isAvailable -> ToolsList(
      model = toolsList.readToolsList()!!,
      showHeader = false
    )

    isLoading -> SettingUpEnvironment(progressStatus.readProgressStatus())
    else -> ContentUnavailable()
  }

}

@Composable
private fun SettingsTab(
  environmentViewModel: DevEnvironmentViewModel,
  settingsModel: State<SettingsViewModel?>,
  selfUpdatesModel: State<SelfUpdateViewModel?>
) {
  // Everything composed inside settingsTabContent sees LocalOnInputEventDelay as 400. Composables
  // outside this block keep the outer value.
  CompositionLocalProvider(
    LocalOnInputEventDelay provides 400L
  ) {
    settingsTabContent(environmentViewModel, settingsModel, selfUpdatesModel)
  }
}


fun State<RemoteEnvironmentViewState>.readEnvironmentState(): RemoteEnvironmentViewState = value

private fun State<List<ActionModel>>.readActionsState(): List<ActionModel> = value

private fun restartAction(actions: List<ActionModel>) {
  // If no action has this id, nothing runs and no error is raised. If several match, only the
  // first in list order runs.
  actions.firstOrNull { it.builtinActionId == BuiltinActionId.RECONNECT }?.run()
}

fun connectAction(actions: List<ActionModel>) {
  actions.firstOrNull { it.builtinActionId == BuiltinActionId.CONNECT }?.run()
}

fun disconnectAction(actions: List<ActionModel>) {
  actions.firstOrNull { it.builtinActionId == BuiltinActionId.DISCONNECT }?.run()
}

@Composable
private fun EnvironmentIconWithStatus(
  icon: Image,
  environmentState: State<RemoteEnvironmentViewState>,
  iconModifier: Modifier
) {
  // The connection status combines the environment state and the agent state, both read from the
  // same State snapshot.
  val status = getConnectionStatus(
    environmentState.readEnvironmentState().environmentState,
    environmentState.readEnvironmentState().agentState
  )
  EnvironmentIcon(
    icon,
    status,
    modifier = iconModifier,
    iconSize = 0.75.unit,
    statusCircleSize = 0.25.unit
  )
}
