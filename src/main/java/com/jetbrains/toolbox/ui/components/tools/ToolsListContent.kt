/*
 * Builds the Compose UI for a list of tools. ToolsListContent holds every piece of state and every
 * callback the list needs. Its invoke() passes them unchanged to ToolsListColumnContent and lays
 * that content out inside a TraversableColumn. ToolsListAvailableContent draws the collapsible
 * available-tools section: whether it is expanded follows finalAvailableToolsVisibility, and a
 * click on its header calls hideAvailableTools. The caller owns the MutableState values here, and
 * togglingState is the only one this file writes.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.traversal.TraversableColumn

/**
 * Has no logic of its own beyond invoke(), because every constructor value is passed on as it is.
 * A new input must therefore be added both here and in the ToolsListColumnContent call below, or
 * it goes unused. The two installed lists are used differently: installedTools goes to both the
 * column content and the TraversableColumn, while shownInstalledTools reaches only the column
 * content.
 */
class ToolsListContent(
    private val installedTools: List<InstalledToolViewState>,
    private val filteredAvailableSubscriptions: List<SubscriptionViewState>,
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val filter: String,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val filterDependentAvailableToolsVisibility: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val storageManager: StorageManager,
    private val availableTools: DisplayedAvailable,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val toolsListViewModel: ToolsListViewModel,
    private val allowReordering: Boolean,
    private val listIsFiltered: Boolean,
    private val onToolLaunching: () -> Unit,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: Set<ChannelId>,
    private val uninstallToolChannelId: MutableState<ChannelId?>,
    private val continueUpdateChannelId: MutableState<ChannelId?>,
    private val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    private val finalAvailableSubscriptionsVisibility: State<Boolean>,
    private val settings: SelfSettings,
    private val tbeWarningVisible: Boolean,
    private val availableToolsLoading: Boolean,
    private val connectedToTbe: Boolean,
    private val showHeader: Boolean,
) {
    // As an operator invoke, an instance is drawn by calling it like a function, for example
    // content(), and that call must happen inside composition because the function is @Composable.
    @Composable
    operator fun invoke() {
        // A new ToolsListColumnContent is built each time invoke recomposes, so it always sees the
        // constructor values of this instance. It is then called with the Column's scope in the
        // content lambda below.
        val toolsListColumnContent = ToolsListColumnContent(
            shownInstalledTools = shownInstalledTools,
            filteredAvailableSubscriptions = filteredAvailableSubscriptions,
            filter = filter,
            filteredAvailableTools = filteredAvailableTools,
            filterDependentAvailableToolsVisibility = filterDependentAvailableToolsVisibility,
            scope = scope,
            storageManager = storageManager,
            availableTools = availableTools,
            i18n = i18n,
            installedTools = installedTools,
            statisticsManager = statisticsManager,
            toolsListViewModel = toolsListViewModel,
            allowReordering = allowReordering,
            listIsFiltered = listIsFiltered,
            onToolLaunching = onToolLaunching,
            onToolLaunched = onToolLaunched,
            remoteEnvironmentId = remoteEnvironmentId,
            onToolInstalling = onToolInstalling,
            currentlyOpening = currentlyOpening,
            uninstallToolChannelId = uninstallToolChannelId,
            continueUpdateChannelId = continueUpdateChannelId,
            filterDependentAvailableSubscriptionsVisibility = filterDependentAvailableSubscriptionsVisibility,
            finalAvailableSubscriptionsVisibility = finalAvailableSubscriptionsVisibility,
            settings = settings,
            tbeWarningVisible = tbeWarningVisible,
            finalAvailableToolsVisibility = finalAvailableToolsVisibility,
            availableToolsLoading = availableToolsLoading,
            connectedToTbe = connectedToTbe,
            showHeader = showHeader,
        )

        // Reading finalAvailableToolsVisibility.value here subscribes this composable to that
        // state, so showing or hiding the available-tools section recomposes invoke. The inner
        // Column separates whatever toolsListColumnContent emits by 1.unit.
        TraversableColumn(
            9,
            installedTools,
            filteredAvailableSubscriptions,
            finalAvailableToolsVisibility.value,
            filteredAvailableTools,
            finalAvailableToolsVisibility.value,
            filter,
            content = { Column(verticalArrangement = Arrangement.spacedBy(1.unit)) { toolsListColumnContent(this) } }
        )
    }
}

/**
 * Keeps no state of its own and takes everything from its caller. Expansion is read from
 * finalAvailableToolsVisibility rather than changed here, so the section opens or closes only when
 * the caller updates that state, for instance from hideAvailableTools, which the header click
 * calls.
 */
@Composable
internal fun ToolsListAvailableContent(
    i18n: I18n,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings,
    hideAvailableTools: () -> Unit,
    filteredAvailableTools: List<AvailableToolViewState>,
    tbeWarningVisible: Boolean,
    finalAvailableToolsVisibility: State<Boolean>,
    togglingState: MutableState<Boolean>,
    availableToolsLoading: Boolean,
    connectedToTbe: Boolean,
    onToolInstalling: () -> Unit
) {
    // The header rows come from ToolsListItems, and the body comes from
    // ToolsListCollapsibleContent, which is called with the column's scope. How the border case
    // works out: when toolsListViewModel.isRemote is true, no border is drawn whatever the feed
    // source is. For a local list, the 2dp red rounded border appears only when
    // internalSettings.toolFeedSource is not ToolFeedSource.PRODUCTION. togglingState is true from
    // the start to the end of each expand or collapse animation. The remembered lambdas keep the
    // same callback instances across recompositions.
    CollapsibleColumn(
        titleContent = {
            ToolsListItems(
                filteredAvailableTools = filteredAvailableTools,
                tbeWarningVisible = tbeWarningVisible,
                finalAvailableToolsVisibility = finalAvailableToolsVisibility,
                i18n = i18n,
                hideAvailableTools = hideAvailableTools,
                toolsListViewModel = toolsListViewModel,
                internalSettings = internalSettings
            )
        },
        accessibleContent = i18n.tr("List of available tools"),
        modifier = Modifier
            .highlightable(AvailableToolsList, ThemeColor(Color.Transparent))
            .then(
                // A local list fed from a non-production source is outlined in red
                if (toolsListViewModel.isRemote || internalSettings.toolFeedSource == ToolFeedSource.PRODUCTION) Modifier
                else Modifier.border(
                    width = 2.dp,
                    color = CrystalPalette.Statuses.red.current,
                    shape = RoundedCornerShape(1.unit)
                )
            ),
        expanded = finalAvailableToolsVisibility.value,
        onHeaderClick = hideAvailableTools,
        onAnimationStart = remember {
            { _: Boolean ->
                togglingState.value = true
            }
        },
        onAnimationEnd = remember {
            { _: Boolean ->
                togglingState.value = false
            }
        },
        expandedContent = {
            ToolsListCollapsibleContent(
                tbeWarningVisible = tbeWarningVisible,
                availableToolsLoading = availableToolsLoading,
                filteredAvailableTools = filteredAvailableTools,
                connectedToTbe = connectedToTbe,
                toolsListViewModel = toolsListViewModel,
                onToolInstalling = onToolInstalling,
                togglingState = togglingState
            )(this)
        }
    )
}

/** The available-tools section as a highlight target. */
private object AvailableToolsList : HighlightTarget
