/*
 * Builds a screen titled "Kitchen Sink" whose layout depends on whether Gateway integration is
 * enabled. When it is enabled, the screen is a non-scrolling view with two tabs, and a remembered
 * index chooses which tab shows. When it is not, a scrollable view with the default paddings shows
 * the Toolbox App section directly. Helpers lay out lists of icons in zebra rows of a fixed size
 * plus a shorter last row, and each icon shows its name in a tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSink() {
    // This flag is read once per composition, and it decides padding, scrolling and content
    // together, so the three always match.
    val gatewayEnabled = isGatewayIntegrationEnabled()
    View(
        title = ViewTitle(notr("Kitchen Sink")),
        contentPadding = if (gatewayEnabled) PaddingValues(1.unit, APP_VERTICAL_PADDING) else DefaultViewContentPaddings,
        scrollable = !gatewayEnabled,
    ) {
        if (gatewayEnabled) {
            // Keeps the default tab-switch top and bottom padding but uses 1 unit on the left and
            // 1.5 units on the right.
            val tabContentPadding = PaddingValues(
                1.unit,
                defaultTabSwitchContentPadding.calculateTopPadding(),
                1.5.unit,
                defaultTabSwitchContentPadding.calculateBottomPadding()
            )
            // The index survives recomposition through remember and starts at 0, the first entry
            // of the list below, so the order of the tabs defines what each index means.
            var selectedTabIndex: Int by remember { mutableStateOf(0) }
            val tabs = listOf(
                TabSwitchItemTitleImpl(
                    content = {
                        ToolboxAppComponents()
                    },
                    tabTitle = "Toolbox App",
                    tabContentPadding = tabContentPadding
                ),
                TabSwitchItemTitleImpl(
                    content = {
                        GatewayComponents()
                    },
                    tabTitle = "Gateway",
                    tabContentPadding = tabContentPadding
                )
            )
            // The callback ignores the event generator and only stores the index; writing the
            // state recomposes the switch with the new selection.
            GatewayAwareTabSwitch(
                tabs,
                selectedTabIndex,
                setSelectedTabIndex = { index: Int, _: EventGenerator -> selectedTabIndex = index }
            )
        }else {
            ToolboxAppComponents()
        }
    }
}

@Composable
private fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) { content() }
}

@Composable
fun IconsRow(icons: List<ImageVector>) {
    HorizontalZebra(1.unit) {
        icons.forEach {
            TooltipArea(it.name) {
                Icon(it, null, 3.unit, 4.unit)
            }
        }
    }
}

@Composable
private fun IconsExplorer(iconPack: List<ImageVector>, rowItemCount : Int = 9) {
    VerticalZebra(1.unit) {
        // rowItemCount must be positive, or the division throws; for example, 20 icons with 9 per
        // row give rowCount 2 and remainderCount 2, so the rows are 0 to 9, 9 to 18 and 18 to 20.
        val rowCount = iconPack.size / rowItemCount
        val remainderCount = (iconPack.size) % rowItemCount

        var fromIndex = 0

        // When rowCount is 0, which happens for an empty list or fewer icons than one row holds,
        // this range is empty and no full row is drawn.
        for (row in 1..rowCount) {
            IconsRow(iconPack.subList(fromIndex, fromIndex + rowItemCount))
            fromIndex += rowItemCount
        }

        // Skipped when the size divides evenly, so no empty trailing row is drawn.
        if(remainderCount > 0) {
            IconsRow(iconPack.subList(fromIndex, fromIndex + remainderCount))
        }
    }
}

@Composable
private fun ToolboxAppComponents() {
    VerticalZebra(2.unit) {
    }
}

@Composable
private fun GatewayComponents() {
    VerticalZebra(2.unit) {

    }
}
