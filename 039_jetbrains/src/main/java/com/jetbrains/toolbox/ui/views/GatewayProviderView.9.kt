/*
 * Builds parts of the environment item view: a composable that shows a separator and an "Install a
 * tool" link, plus helpers that read the current value out of Compose State holders. The link does
 * not navigate itself; it hands the tools tab and the available-tools target to the caller's
 * callback. The reconnect helper reads the action list through one of those readers and runs at
 * most one matching action.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.tools.AvailableToolsList
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

// Fade-in content of the environment item: a separator followed by a link
// that opens the tools tab with the list of available tools.
@Composable
private fun AnimatedVisibilityScope.EnvironmentItemInstallToolLink(
  i18n: I18n,
  onClick: (GatewayEnvironmentTab, Any) -> Unit,
) {
  Column {
    // No horizontal inset, so the separator spans the full column width, with 0.75 units of space
    // above and below.
    ViewSeparator(PaddingValues(horizontal = 0.unit, vertical = 0.75.unit))
    Row(modifier = Modifier.padding(start = 3.unit, top = 1.unit, bottom = 1.unit)) {
      Link(
        text = i18n.tr("Install a tool"),
        icon = GenericImageKeys.Add,
        iconSize = 2.unit,
        iconModifier = Modifier.padding(end = 0.5.unit),
        onClick = { onClick(GatewayEnvironmentTab.Tools, AvailableToolsList) },
      )
    }
  }
}

private fun environmentItemActions(actions: State<List<ActionModel>>): List<ActionModel> {
  // The delegated getter reads State.value once, so the caller gets the list as it is at that
  // moment.
  val value by actions
  return value
}

private fun environmentItemProjectListState(projectListState: State<ProjectListViewState>): ProjectListViewState {
  val value by projectListState
  return value
}

private fun environmentItemInstalledTools(installedTools: State<List<InstalledToolViewState>>): List<InstalledToolViewState> {
  val value by installedTools
  return value
}

// Runs the first action that reconnects the environment, if there is one.
internal fun restartEnvironmentAction(actions: State<List<ActionModel>>) {
  // With an empty list or no RECONNECT action, firstOrNull gives null and the safe call skips run.
  environmentItemActions(actions)
    .firstOrNull { action -> action.builtinActionId == BuiltinActionId.RECONNECT }
    ?.run()
}
