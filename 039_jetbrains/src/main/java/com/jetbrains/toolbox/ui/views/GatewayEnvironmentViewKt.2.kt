/*
 * Three private composable bodies for a remote environment view: a status column, a tab toolbar
 * wrapped in an Island, and the tab content area. The status column reads one
 * RemoteEnvironmentViewState snapshot for the bandwidth indicator, the state message and the
 * low-resources warning. The warning content reads a remembered copy of the warning, not the live
 * value, and a LaunchedEffect refreshes that copy after each change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandShape as islandShape

@Composable
private fun ColumnScope.GatewayEnvironmentView_lambda_4_1_14(
    environmentState: State<RemoteEnvironmentViewState>,
    agentState: AgentState,
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel,
    actions: State<List<ActionModel>>,
    pluginProvidedActions: State<List<ActionModel>>,
    i18n: I18n,
) {
    EnvironmentBandwidthIndicator(environmentState.value)
    // The row is capped at 32 units tall, so a long state message cannot push the warning and the
    // content below further down.
    Row(modifier = Modifier.heightIn(min = 0.unit, max = 32.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        EnvironmentStateMessage(
            environmentState = environmentState.value.environmentState,
            agentState = agentState,
            description = environmentState.value.description,
            actions = actions.value,
            pluginProvidedActions = pluginProvidedActions.value,
            osIntegrationManager = osIntegrationManager,
            environmentViewModel = environmentViewModel,
        )
    }
    // Mutable copy of the low-resources warning shown in the message below
    var lowResourcesWarningCopy = remember { mutableStateOf(environmentState.value.lowResourcesWarning) }
    val lowResourcesWarning: LowResourceWarning? = environmentState.value.lowResourcesWarning
    // The block is keyed on the State object, not its value. It reads environmentState.value when
    // it runs, so it always copies the latest warning.
    val function = remember<suspend CoroutineScope.() -> Unit>(environmentState) {
        { lowResourcesWarningCopy.value = environmentState.value.lowResourcesWarning }
    }
    // The effect is keyed only on the warning value. It restarts on each change, for example
    // non-null to null, and then overwrites the copy.
    LaunchedEffect(lowResourcesWarning, function)
    // Visibility follows the live warning, while the content reads the copy. This means the copy
    // can lag the live value until the effect has run.
    DynamicWarningMessage(environmentState.value.lowResourcesWarning != null) {
        GatewayEnvironmentView_lambda_4_1_14_5(lowResourcesWarningCopy, i18n)
    }
    Spacer(Modifier.size(0.unit))
}

@Composable
private fun RowScope.GatewayEnvironmentView_lambda_4_1_16(
    items: List<SimpleToolbarTabData>,
    selectedTabIndex: Int,
    selectedTab: MutableState<SimpleToolbarTabData?>,
    tabs: Map<Int, MutableState<SimpleToolbarTabData?>>,
) {
    Island(contentPadding = PaddingValues(2.5.unit, 0.25.unit, 1.5.unit, 0.75.unit)) {
        GatewayEnvironmentView_lambda_4_1_16_0(items, selectedTabIndex, selectedTab, tabs)
    }
}

@Composable
private fun GatewayEnvironmentView_lambda_4_1_17(
    items: List<SimpleToolbarTabData>,
    selectedTabIndex: Int,
) {
    Spacer(Modifier.height(1.unit))
    // The selected index comes from the caller unchanged. The content is clipped to the island
    // shape, which matches the Island around the toolbar.
    TabSwitchTabContent(
        items = items,
        selectedIndex = selectedTabIndex,
        modifier = Modifier.clip(islandShape),
    )
}
