/*
 * Renders an environment's projects as a column of entries, capped at four, then a row shown only
 * when more projects exist, followed by a dialog for projects that cannot be found. Project data
 * comes from the model's state flow, so each emission recomposes the entries and their progress
 * flags. Clicking an entry records a statistics event and then asks the model to open the project.
 * The open result goes to a helper together with the shared nullable dialog state, which the
 * dialog also reads.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.openProjectWithErrorHandling
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.geometry.unit

// Builds the environment's project list (first four projects plus a "more" row) and the non-existent project dialog.
@Composable
private fun EnvironmentProjects(
  environment: RemoteEnvironmentViewState,
  model: ProjectListViewModel
) {

  // Composition locals can only be read during composition, so they are captured here for the
  // click handlers and the "more" row.
  val i18n: I18n = LocalI18n.current
  // This scope is tied to this composition, so coroutines launched through it for opening are
  // cancelled when the view leaves composition.
  val scope: CoroutineScope = rememberCoroutineScope()
  val projectsState: State<ProjectListViewState> = model.state.collectAsState()
  val statisticsManager: StatisticsManager = LocalStatisticsManager.current
  val navigator: Navigator = LocalNavigator.current

  // Example: with 6 projects the list holds 4 and moreCount is 2. With 3 projects the list holds 3
  // and moreCount is -1, so the row below is skipped.
  val list: List<FileSystemProjectViewState> = environmentProjectsLambda0(projectsState).environmentViewProjects().take(4)
  val moreCount: Int = environmentProjectsLambda0(projectsState).environmentViewProjects().size - 4

  // Being remembered, the dialog state survives recomposition; null is its starting value.
  val nonExistentProjectDialogState = remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {

    // Keying by projectId keeps each entry's remembered handler attached to its own project when
    // the list order changes.
    list.forEach { project ->
      key(project.projectId) {
        // The progress indicator shows only while this id is in the model's currentlyOpening set.
        val projectOpening = project.projectId in environmentProjectsLambda0(projectsState).currentlyOpening

        Project(
          model = model,
          project = project,
          shouldShowProgress = projectOpening,
          open = remember(statisticsManager, environment, project, model, scope) {
            {
              // The event is sent before the open call, so a click is recorded whatever the open
              // result turns out to be.
              sendProjectClickEvent(statisticsManager, environment.id, project)
              model.openProjectWithErrorHandling(project, scope) { result -> environmentProjectsLambda4_0_0_0_0(nonExistentProjectDialogState, result) }
            }
          },
          padding = PaddingValues(
            start = 3.unit,
            top = DefaultItemVerticalPadding,
            end = 0.5.unit,
            bottom = DefaultItemVerticalPadding
          ),
          last = false,
          doesProjectNameExist = { name -> environmentProjectsLambda4_0_1(project, name) }
        )
      }
    }
    // Zero or negative counts mean every project already fits in the four entries.
    if (moreCount > 0) {
      Row(
        modifier = Modifier.padding(
          start = 3.unit,
          top = 0.5.unit,
          end = 0.5.unit,
          bottom = 0.5.unit
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // The row's content inherits the theme's body2 text style.
        CompositionLocalProvider(
          LocalTextStyle provides MaterialTheme.typography.body2,
          content = { environmentProjectsLambda4_1_0(i18n, moreCount, navigator, environment) }
        )
      }
    }
  }

  // Remembering the handlers keeps their identity stable across recompositions; closeHandler
  // changes only when the model changes.
  NonExistentProjectDialog(
    nonExistentFilePathState = environmentProjectsLambda2(nonExistentProjectDialogState),
    closeHandler = remember(model) { model::markHidden },
    openHandler = remember { { environmentProjectsLambda3(nonExistentProjectDialogState, null) } }
  )
}
