/*
 * Builds the main screen from view models passed in by the caller. A column stacks a top spacer,
 * an optional header, then a box that holds the tabbed body and the dialogs. The tab body gets the
 * installed-tool update count and calls back with the filter, scroll state and reset callback that
 * the tools list uses.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusClearer

// Main screen: the header for narrow windows, the tabbed body with the tools list,
// and the enterprise dialogs.
@Composable
fun Main(
  isWide: Boolean,
  mainTabsViewModel: MainTabsViewModel,
  toolsListViewModel: ToolsListViewModel,
  projectListViewModel: ProjectListViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel,
  selfUpdates: SelfUpdateViewModel,
  toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
  licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
) {
  Column(
    modifier = focusClearer(Modifier),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ViewTopSpacer()
    // Wide windows get neither the header nor its spacer here, so the body starts right below the
    // top spacer.
    if (!isWide) {
      NarrowMainHeader(selfUpdates, providerSelectorViewModel)
      Spacer(Modifier.height(APP_VERTICAL_PADDING))
    }
    Box(Modifier, contentAlignment = Alignment.TopStart) {
      // collectAsState subscribes to the installed state, so a change there recomposes this box
      // with the new update count.
      val updatesCount = toolsListViewModel.installed.collectAsState().value.updatesCount
      // One callback serves as both closeSearch and clearFilter, so closing the search and
      // clearing the filter run the same code.
      MainPageBodyWithTabs(updatesCount, mainTabsViewModel, projectListViewModel) { toolFilter, toolsListScrollState, emptyToolFilter ->
        ToolsList(
          toolsListViewModel,
          toolFilter.text,
          toolsListScrollState,
          closeSearch = emptyToolFilter,
          clearFilter = emptyToolFilter
        )
      }
      // Box draws its children in order, so the dialogs come after the body and appear on top of
      // it.
      EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
    }
  }
}
