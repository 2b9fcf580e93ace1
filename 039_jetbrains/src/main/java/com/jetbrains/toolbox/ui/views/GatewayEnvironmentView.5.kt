/*
 * Builds parts of an environment view in Compose: a low-resource warning message, plus two island
 * wrappers that pass project and settings state on to their tab contents. The warning reads a
 * shared mutable state, so it recomposes whenever another writer changes that value. While the
 * value is null, nothing is drawn.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.extensions.headTail
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

@Composable
private fun RowScope.DynamicWarningMessage(
  lowResourcesWarningCopy: MutableState<LowResourceWarning?>,
  i18n: I18n,
) {
  // Read the state once, so the whole body renders from one consistent warning value.
  val warning = lowResourcesWarningCopy.value
  if (warning != null) {
    Column {
      val descriptionHeadAndTail = headTail(warning.description)
      // With no head and tail from the description, only the localized title is shown.
      if (descriptionHeadAndTail == null) {
        Text(
          text = localize(warning.title, i18n),
        )
      } else {
        // Title joined with the first description line; the remaining lines are indented below
        val head = descriptionHeadAndTail.first
        val tail = descriptionHeadAndTail.second

        Text(
          text = "${localize(warning.title, i18n)}. ${localize(head, i18n)}",
        )
        Column(modifier = Modifier.padding(start = 1.unit)) {
          // Each remaining line is localized and rendered as its own Text, in order.
          tail.forEach {
            Text(text = localize(it, i18n))
          }
        }
      }
      // The link appears only when the warning carries an info link.
      warning.infoLink?.let {
        Link(url = it, text = i18n.tr("Learn more"))
      }
    }
  }
}

@Composable
private fun BoxScope.ProjectsIsland(
  projectListViewModel: ProjectListViewModel,
  isLoading: Boolean,
  projects: State<List<Model>>,
  toolsList: State<RemoteToolsModel>,
  progressStatus: MutableState<Status>,
) {
  // Passes every argument through unchanged; the island adds no state of its own.
  ProjectsListTabContent(
    projectListViewModel = projectListViewModel,
    isLoading = isLoading,
    projects = projects,
    toolsList = toolsList,
    progressStatus = progressStatus,
  )
}

@Composable
private fun BoxScope.SettingsIsland(
  environmentViewModel: DevEnvironmentViewModel,
  settingsModel: State<SettingsDataModel>,
  selfUpdatesModel: State<SelfUpdatesModel?>,
) {
  // Passes every argument through unchanged; the self-updates model may be null.
  SettingsTab(
    environmentViewModel = environmentViewModel,
    settingsModel = settingsModel,
    selfUpdatesModel = selfUpdatesModel,
  )
}
