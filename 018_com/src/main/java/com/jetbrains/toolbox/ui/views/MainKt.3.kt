/*
 * Builds the main page as one composable that stacks a top spacer, an optional narrow-layout
 * header and a Box holding the tabbed body with the enterprise dialogs. The tools tab content is
 * passed into MainPageBodyWithTabs as a lambda, which supplies the filter, scroll state and
 * filter-clearing callback that ToolsList needs. The updates count shown by the tabs is read from
 * the tools list view model's installed state, so the page recomposes whenever that state changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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

/**
 * Main page column: the header for narrow layouts, the tabbed body with the tools list,
 * and the enterprise dialogs.
 */
@Composable
@Suppress("FunctionNaming", "LongParameterList")
fun Main(
    isWide: Boolean,
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel
) {
    Column(
        Modifier.focusClearer()
    ) {
        ViewTopSpacer()
        // On wide layouts neither the header nor its padding spacer is emitted, so the Box follows
        // the top spacer directly.
        if (!isWide) {
            NarrowMainHeader(selfUpdates, providerSelectorViewModel)
            Spacer(Modifier.height(APP_VERTICAL_PADDING))
        }
        Box {
            // collectAsState subscribes this scope to installed, so each new value recomposes it
            // and hands a fresh updatesCount to the tabs.
            val updatesCount = toolsListViewModel.installed.collectAsState().value.updatesCount
            // The single callback from the tabs body is passed as both onEmptyFilter and
            // onResetFilter, so both clear the filter the same way.
            MainPageBodyWithTabs(updatesCount, mainTabsViewModel, projectListViewModel) { toolFilter, toolsListScrollState, emptyToolFilter ->
                ToolsList(
                    viewModel = toolsListViewModel,
                    filter = toolFilter.text,
                    listState = toolsListScrollState,
                    onEmptyFilter = emptyToolFilter,
                    onResetFilter = emptyToolFilter,
                )
            }
            // Placed after the body inside the Box, so the dialogs draw on top of it.
            EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
        }
    }
}
