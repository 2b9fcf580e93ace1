/*
 * Wraps the Crystal tab switch and tab content composables with fixed spacing, and chooses between
 * a gateway-styled switch and the plain one based on whether gateway integration is enabled. Only
 * the gateway branch adds padding to the caller's modifier.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.components.gateway.GatewayTabSwitch
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.TabSwitch as CrystalTabSwitch
import org.jetbrains.crystal.TabSwitchTabContent as CrystalTabSwitchTabContent

@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    edgePadding: Dp = 3.unit,
    tabDelimiter: Dp = 3.unit,
) {
    // The last two arguments are empty lambdas, so this wrapper adds no behavior for those
    // parameters; the edge padding and delimiter default to 3.unit each.
    CrystalTabSwitch(items, selectedTabIndex, onSwitch, modifier, edgePadding, tabDelimiter, {}, {})
}

@Composable
fun GatewayAwareTabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Checked on every recomposition, so the branch follows the current value of
    // isGatewayIntegrationEnabled().
    if (isGatewayIntegrationEnabled()) {
        // Appends 1.unit of padding to the caller's modifier, so the gateway variant sits slightly
        // inset compared with the plain one.
        GatewayTabSwitch(
            items = items,
            selectedTabIndex = selectedTabIndex,
            onSwitch = onSwitch,
            modifier = modifier.padding(1.unit),
        )
    } else {
        TabSwitch(
            items = items,
            selectedTabIndex = selectedTabIndex,
            onSwitch = onSwitch,
            modifier = modifier,
        )
    }
}

@Composable
fun TabSwitchTabContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
) {
    // Like the switch wrapper, passes empty lambdas for the two trailing parameters.
    CrystalTabSwitchTabContent(items, selectedTabIndex, modifier, {}, {})
}
