/*
 * Builds the main screen as a column with a header bar driven by the self-update view model, above
 * a box that holds the tabbed body and the Toolbox update dialog. The installed tools state feeds
 * an update count into the tabbed body, whose content slot renders the tools list. A private
 * helper decides whether a What's new icon should appear.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.ui.components.tools.ToolsList as GatewayAwareToolsList
import com.jetbrains.toolbox.ui.components.ToolboxUpdateDialog
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusableOnClick

@Composable
fun Main(
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel
) {
    Column(modifier = Modifier.focusableOnClick(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MainHeaderBar(selfUpdates)
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Collecting the flow as state recomposes this box whenever the installed list
            // changes, keeping the count current.
            val installed by toolsListViewModel.installed.collectAsState()
            // Counts only entries with a non-null updateItem; for example, four installed tools
            // with one pending update give 1.
            val updatesCount = installed.count { it.updateItem != null }
            // The slot gets the filter, scroll state and empty-filter value; only the filter's
            // text reaches the list, and emptyToolFilter fills two parameters.
            MainPageBodyWithTabs(updatesCount, projectListViewModel) { toolFilter, toolsListScrollState, emptyToolFilter ->
                GatewayAwareToolsList(toolsListViewModel, toolFilter.text, false, toolsListScrollState, null, emptyToolFilter, emptyToolFilter)
            }
            // Declared after the body inside the Box, so it is drawn above it.
            ToolboxUpdateDialog(toolboxVersionUpdateDialogViewModel)
        }
    }
}

// The icon is shown when there is news that was not yet shown for the current build and no self-update is pending.
private fun shouldShowWhatsNewIcon(selfUpdates: SelfUpdateViewState, whatsNew: WhatsNew?, lastShownBuildNumber: BuildNumber?): Boolean =
    (whatsNew != null && !(lastShownBuildNumber != null && lastShownBuildNumber.compareTo(Build.buildNumber) >= 0) && !selfUpdates.updateAvailable)
