package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.ui.components.tools.ToolsList as GatewayAwareToolsList
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusableOnClick

// The Main screen: the header bar above the tab body, whose tools tab shows the tools list
// and whose title carries the number of installed tools with a pending update.
@Composable
fun Main(toolsListViewModel: ToolsListViewModel, selfUpdates: SelfUpdateViewModel) {
    Column(modifier = Modifier.focusableOnClick(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header is emitted first so it sits above the tab body in the column.
        MainHeaderBar(selfUpdates)
        // Collecting the installed list as state recomposes the count whenever it changes. Only
        // items with a non-null updateItem count: five installed with two pending updates gives 2,
        // and an empty list gives 0. Both the add-tool and clear-filter actions fall back to the
        // same empty-screen callback.
        MainPageBodyWithTabs(updatesCount = toolsListViewModel.installed.collectAsState().value.count { it.updateItem != null }) { toolsFilter, toolsListState, emptyScreen ->
            GatewayAwareToolsList(
                toolsListViewModel = toolsListViewModel,
                filter = toolsFilter.text,
                toolsListState = toolsListState,
                onAddTool = emptyScreen,
                onClearFilter = emptyScreen
            )
        }
    }
}

// The what's-new icon is shown when there is news, it has not been shown for the current
// build or a newer one yet, and no self update is pending.
private fun shouldShowWhatsNewIcon(
    selfUpdates: SelfUpdateViewState,
    whatsNew: WhatsNew?,
    lastShownBuildNumber: BuildNumber?
): Boolean =
    whatsNew != null &&
        lastShownBuildNumber?.let { it < Build.buildNumber } != false &&
        !selfUpdates.updateAvailable
