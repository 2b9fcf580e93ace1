/*
 * Builds the main window: a header bar fed by the self-update view model, then a Box that stacks
 * the tabbed page body and the enterprise dialogs. The count of installed tools with a pending
 * update is derived from the tools list state and handed to the tab body. The tools list is
 * supplied to the body as a lambda, so the body owns the filter text, scroll state and focus
 * requester it receives. A private predicate combines what's-new, last-shown build and self-update
 * state.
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
import com.jetbrains.toolbox.ui.components.tools.ToolsList as GatewayAwareToolsList
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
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
        MainHeaderBar(selfUpdates)
        Box {
            // collectAsState subscribes to the installed list, so a change recomposes and
            // recounts; for example, three installed tools with two non-null updateItem values
            // give 2.
            val updatesCount = toolsListViewModel.installed.collectAsState().value.count { it.updateItem != null }
            // The same focus requester, emptyToolFilter, is passed as both
            // searchFieldFocusRequester and largeIconsSearch, and only the filter's text reaches
            // the list.
            MainPageBodyWithTabs(updatesCount, projectListViewModel, onboardingViewModel) { toolFilter, toolsListScrollState, emptyToolFilter ->
                GatewayAwareToolsList(
                    toolsListViewModel, onboardingViewModel, toolFilter.text, scrollState = toolsListScrollState, searchFieldFocusRequester = emptyToolFilter, largeIconsSearch = emptyToolFilter
                )
            }
            // Box stacks its children in order, so the dialogs come after the body and are drawn
            // over it.
            EnterpriseDialogs(toolboxVersionUpdateDialogViewModel, licenseLimitDialogViewModel)
        }
    }
}

/**
 * The what's-new icon is shown when there is a what's-new entry, it has not been shown for the
 * current build yet, and no self-update is pending.
 */
private fun shouldShowWhatsNewIcon(
    selfUpdates: SelfUpdateViewState,
    whatsNew: WhatsNew?,
    lastShownBuildNumber: BuildNumber?
) = whatsNew != null
        && (lastShownBuildNumber == null || lastShownBuildNumber < Build.buildNumber)
        && !selfUpdates.updateAvailable
