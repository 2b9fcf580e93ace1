/*
 * Builds the main window: a header bar driven by the self-update view model, above a box that
 * stacks the tabbed page body and the enterprise dialogs. The body component owns the tool-name
 * filter and the scroll state, and hands them to the tools list through a content lambda together
 * with a callback that clears the filter.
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
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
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
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
    onboardingViewModel: OnboardingViewModel
) {
    // focusClearer on the outer column applies to the whole window, header and body alike.
    Column(
        modifier = Modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MainHeaderBar(selfUpdates)

        // Inside a Box later children draw over earlier ones, so the enterprise dialogs overlay
        // the tabbed body.
        Box {
            MainPageBodyWithTabs(
                updatesCount = toolsListViewModel.installed.collectAsState().value.updatesCount,
                mainTabsViewModel,
                projectListViewModel,
                onboardingViewModel
            ) { toolNameFilter, scrollState, clearToolsListFilter ->
                ToolsList(
                    toolsListViewModel,
                    onboardingViewModel,
                    filter = toolNameFilter.text,
                    toolsListScrollState = scrollState,
                    emptyToolFilter = clearToolsListFilter,
                    onOpenSystemSettingsAndInstall = clearToolsListFilter
                )
            }

            EnterpriseDialogs(
                toolboxVersionUpdateDialogViewModel = toolboxVersionUpdateDialogViewModel,
                licenseLimitDialogViewModel = licenseLimitDialogViewModel
            )
        }
    }
}

private fun shouldShowWhatsNewIcon(
    selfUpdateViewState: SelfUpdateViewState,
    whatsNew: WhatsNew?,
    lastReadBuildNum: BuildNumber?
): Boolean {
    // Reading stays unfinished while lastReadBuildNum is null or below the running build.
    val whatsNewAvailable = whatsNew != null
    // if buildNumber == lastReadBuildNum, we won't show the icon
    val whatsNewNotReadYet = lastReadBuildNum == null || lastReadBuildNum < Build.buildNumber
    // Example: with a feed present, lastRead null and no self-update this returns true; with
    // lastRead equal to the build, or with updateAvailable set, it returns false.
    return whatsNewAvailable && whatsNewNotReadYet && !selfUpdateViewState.updateAvailable
}
