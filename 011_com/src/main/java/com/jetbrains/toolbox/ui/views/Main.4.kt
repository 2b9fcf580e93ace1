/*
 * Lays out the main screen as a column with the header bar above a box that holds the tabbed page
 * body and the enterprise dialogs. The tab body passes its filter, scroll-to-index state and
 * collapse-search action down into the tools list. The update count from the installed-tools state
 * feeds the tabs. A private helper combines the what's-new entry, the last shown build and the
 * self-update state into whether an icon should show.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusClearer

@Composable
fun Main(
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
    onboardingViewModel: OnboardingViewModel
) {

    Column(
        modifier = Modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header is the column's first child, so it stays above the body and receives only the
        // self-update view model.
        MainHeaderBar(selfUpdates)

        // The dialogs come after the body in this Box, so Compose draws them over the tabs, both
        // aligned to the top-start corner.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // collectAsState subscribes to the installed-tools flow, and each new emission
            // recomposes this scope, keeping updatesCount current for the tabs.
            val installedToolsViewState =
                toolsListViewModel.installed.collectAsState().value
            val updatesCount = installedToolsViewState.updatesCount

            // The same collapse action is passed for both collapse and clear, so clearing the
            // search from the tools list also collapses it.
            MainPageBodyWithTabs(updatesCount, projectListViewModel, onboardingViewModel) { filter, scrollToIndexState, collapseSearchAction ->
                ToolsList(
                    toolsListViewModel = toolsListViewModel,
                    onboardingViewModel = onboardingViewModel,
                    filter = filter.text,
                    scrollToIndexState = scrollToIndexState,
                    collapseSearchAction = collapseSearchAction,
                    clearSearchAction = collapseSearchAction
                )
            }
            EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
        }
    }
}

/**
 * The icon shows when there is a what's-new entry, the last shown build is not already
 * at or past the current build, and no self-update is available.
 */
private fun shouldShowWhatsNewIcon(
    selfUpdates: SelfUpdateViewState,
    whatsNew: WhatsNew?,
    lastShownBuildNumber: BuildNumber?
) = whatsNew != null && lastShownBuildNumber?.let { it >= Build.buildNumber } != true && !selfUpdates.updateAvailable
