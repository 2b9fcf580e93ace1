/*
 * Renders the main screen as a top-aligned column: a header bar, then a tabbed body whose content
 * is the tools list. The navigator and statistics manager come from composition locals and are
 * shared by both. The installed-tools state drives the count passed to the tabs. A private helper
 * decides whether the "what's new" icon applies.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.NewToolsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusableOnClick

@Composable
fun Main(toolsListViewModel: ToolsListViewModel, selfUpdates: UpdateInfo) {

    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current

    Column(
        modifier = Modifier.focusableOnClick(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MainHeaderBar(selfUpdates, navigator, statisticsManager)

        // Collecting as state makes this recompose whenever the installed list changes, so the
        // update count below stays current.
        val installed by toolsListViewModel.installed.collectAsState()
        // For example, three installed tools with one non-null updateItem gives 1.
        val updatesCount = installed.count { it.updateItem != null }
        // The same empty-filter callback is passed as both dismissDropDowns and closeSettings.
        MainPageBodyWithTabs(updatesCount, navigator, statisticsManager) { toolFilter, toolsListScrollState, emptyToolFilter ->
            NewToolsList(
                toolsListViewModel = toolsListViewModel,
                toolTabFilter = toolFilter.text,
                toolsListScrollState = toolsListScrollState,
                dismissDropDowns = emptyToolFilter,
                closeSettings = emptyToolFilter
            )
        }
    }
}

// The icon is shown when the feed has "what's new" content that was not yet seen for the current build
// and no self-update is pending.
private fun shouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem?,
    lastShownBuildNumber: BuildNumber?
): Boolean {
    if (currentFeedItem?.whatsNew != null) {
        // If the last shown build is 10 and the current build is 12, then 10 < 12 and alreadyShown
        // is false. A null last-shown build also counts as not shown.
        val alreadyShown = lastShownBuildNumber?.let { !(it < Build.buildNumber) } ?: false
        if (!alreadyShown && !selfUpdates.updateAvailable) {
            return true
        }
    }
    // This is also reached when the feed item or its whatsNew is null.
    return false
}
