package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.openProjectWithErrorHandling
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun EnvironmentProjects(
  environment: RemoteEnvironmentViewState,
  model: ProjectListViewModel,
) {
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  val projectsState by model.state.collectAsState()
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val historyLimit = 4
  val projectsToShow = projectsState.environmentViewProjects().take(historyLimit)
  // Count of projects hidden by the cap. It is zero or negative when the list fits, so the link
  // appears only above zero. For example, 6 projects show 4 rows and "Show 2 more".
  val showMore = projectsState.environmentViewProjects().size - historyLimit

  var nonExistentState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }
  Column {
    projectsToShow.forEach { projectViewState ->
      key(projectViewState.projectId) {
        Project(
          model,
          projectViewState = projectViewState,
          isLoading = projectsState.currentlyOpening
            .contains(projectViewState.projectId),
          onClick = remember(statisticsManager, environment, projectViewState, model, scope) {
            {
              // The click event is sent before the launch starts, so it is recorded whatever the
              // launch result is.
              sendProjectClickEvent(statisticsManager, environment.id, projectViewState)
              openProjectWithErrorHandling(model, projectViewState, scope) { launchResult ->
                if (launchResult is SafeProjectLauncher.Result.ProjectNotFound) {
                  // Only a missing project opens the dialog; other launch results are not handled
                  // here.
                  nonExistentState = NonExistentProjectDialogState(launchResult)
                }
              }
            }
          },
          paddings = PaddingValues(
            start = 3.unit,
            top = DefaultItemVerticalPadding,
            end = 0.5.unit,
            bottom = DefaultItemVerticalPadding
          ),
          isSelected = false,
          content = {
            ItemTitle(
              title = projectViewState.name,
              color = when {
                // Deleted projects are still listed, but with a secondary text colour.
                projectViewState.deleted -> CrystalPalette.General.secondaryText.current
                else -> Color.Unspecified
              }
            )
          }
        )
      }
    }
    if (showMore > 0) {
      Row(
        Modifier.padding(
          start = 3.unit,
          top = 0.5.unit,
          end = 0.5.unit,
          bottom = 0.5.unit
        )
      ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          Link(
            text = i18n.tr(
              "Show {{number}} more on environment page",
              "number" to showMore.toString()
            ),
            onClick = remember(navigator, environment) {
              {
                // Opens the environment page directly on its Projects tab, where the full list is
                // shown.
                navigator.navigate(
                  Screen.GatewayEnvironment(
                    metadata = environment.id,
                    initialTabId = GatewayEnvironmentTab.Projects
                  )
                )
              }
            },
          )
        }
      }
    }
  }
  // Placed outside the Column so it does not take a slot in the list. It stays hidden while the
  // state is null, and dismissing it resets the state to null.
  NonExistentProjectDialog(
    state = nonExistentState,
    onHidden = remember(model) { model::markHidden },
    onDismiss = remember { { nonExistentState = null } },
  )
}
