/*
 * Renders a searchable list of workspaces with a search field in the header, list navigation and
 * empty-state fallbacks. The filter text lives in saveable state, and each recomposition filters
 * the sorted workspaces again. That one filtered list feeds both the navigation ids and the lazy
 * list rows. Search activation and search firing are logged as usage counters tagged with the
 * window id. When no rows remain, one of two empty states is chosen, depending on whether the
 * filter hid workspaces that exist.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
import com.jetbrains.toolbox.platform.workspace.ui.sortedWorkspaces
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.SearchField
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageEmptyState
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.rememberPageNavigation
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.valueMatches
import org.jetbrains.crystal.Button

@Composable
fun ProjectsPage(modifier: Modifier = Modifier) {
  val statisticsManager = LocalStatisticsManager.current
  val windowId = LocalWindowId.current.name

  // TextFieldValue.Saver lets the saveable state keep both the text and the selection when the
  // state is restored.
  var filter by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
  val filterText = filter.text
  val allWorkspaces = sortedWorkspaces()
  val workspaces = allWorkspaces.filter { it.title.valueMatches(filterText) }

  // Navigation is built from the ids of the filtered list, so it matches the rows, which are keyed
  // by the same ids below.
  val navigation = rememberPageNavigation {
    items(workspaces.map { it.id })
  }

  val header: @Composable () -> Unit = {
    PageHeader(
      PageTitleSpec.Text(trl("Projects")) {
        SearchField(
          value = filter,
          onValueChange = { filter = it },
          onSearchActivated = { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
              action = FusEnums.UIAction.SEARCH_ACTIVATION
              // The this qualifier is needed because the lambda parameter shadows the builder
              // property; the value comes from SearchField and records what triggered activation.
              this.generator = generator
              this.windowId = windowId
            }
          },
          onSearchFired = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
              action = FusEnums.UIAction.SEARCH
              // A fired search is always logged as keyboard-generated.
              generator = FusEnums.UIGenerator.KEYBOARD
              this.windowId = windowId
            }
          },
        )
      },
    )
  }

  Page(modifier = modifier) {
    PageChrome.LazyList(
      header = header,
      navigation = navigation,
    ) {
      if (workspaces.isEmpty()) {
        item {
          // With filter "abc" and three workspaces, none matching, this shows "No projects found".
          // With no workspaces at all, the fallback state shows even when filter text is present.
          if (filterText.isNotEmpty() && allWorkspaces.isNotEmpty()) {
            NoProjectsFoundState()
          } else {
            NoProjectsState()
          }
        }
      } else {
        items(workspaces, key = { it.id }) { workspace ->
          WorkspaceItem(workspace = workspace, navigation = navigation)
        }
      }
    }
  }

  DefaultGradientBackgroundEffect(recentsBackgroundColors)
}

@Composable
private fun NoProjectsFoundState() {
  val i18n = LocalI18n.current
  PageEmptyState(i18n.tr("No projects found"))
}

@Composable
private fun NoProjectsState() {
  val i18n = LocalI18n.current
  val openTools = rememberActionCallback(UIActions.navigateToTools)
  // The wording depends on whether any tool entity exists; in both cases the button navigates to
  // the tools page.
  val noToolsInstalled = ToolOrderEntity.all().isEmpty()
  val text = if (noToolsInstalled) {
    i18n.tr("No projects yet. Install a tool to create a project.")
  } else {
    i18n.tr("No projects yet. Open a tool to create a project.")
  }
  val ctaText = if (noToolsInstalled) {
    i18n.tr("View available tools")
  } else {
    i18n.tr("View installed tools")
  }
  PageEmptyState(text) {
    Button(ctaText, onClick = openTools)
  }
}
