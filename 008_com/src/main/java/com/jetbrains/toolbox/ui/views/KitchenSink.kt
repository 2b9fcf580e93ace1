/*
 * Builds a Compose "Kitchen Sink" screen whose layout depends on the internal gateway setting. In
 * gateway mode it shows a two-tab switch, with its own tab padding and a remembered selected
 * index. Otherwise it shows the Toolbox App content directly, with the default view padding.
 * Helper composables split a list of icons into rows of a fixed size and show each icon with a
 * tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Suppress("FunctionName")
@Composable
fun KitchenSink() {
    val settingsManager = LocalSettingsManager.current
    // The gateway flag is read from the current settings value on each composition and picks the
    // padding, the tab layout and the content below.
    val isGateway = settingsManager.settings.value.internal.gateway
    View(
        viewTitle = ViewTitle(
            notr("Kitchen Sink")
        ),
        contentPadding = if (isGateway) {
            PaddingValues(
                horizontal = 1.unit,
                vertical = APP_VERTICAL_PADDING
            )
        } else {
            DefaultViewContentPaddings
        },
        tabSwitchLayout = !isGateway,
    ) {
        if (isGateway) {
            // The tabs keep the default top and bottom padding but set the start to 1 unit and the
            // end to 1.5 units.
            val tabContentPadding = PaddingValues(
                start = 1.unit,
                top = defaultTabSwitchContentPadding.calculateTopPadding(),
                end = 1.5.unit,
                bottom = defaultTabSwitchContentPadding.calculateBottomPadding(),
            )
            // The remembered state keeps the chosen tab across recompositions and starts on the
            // first tab, index 0.
            var selectedTabIndex by remember { mutableStateOf<Int>(0) }
            val tabs = listOf(
                TabSwitchItemTitleImpl(
                    tabTitleNoCaps = "Toolbox App",
                    contentPaddings = tabContentPadding,
                    component = { ToolboxAppComponents() }
                ),
                TabSwitchItemTitleImpl(
                    tabTitleNoCaps = "Gateway",
                    contentPaddings = tabContentPadding,
                    component = { GatewayComponents() }
                )
            )
            GatewayAwareTabSwitch(
                tabs = tabs,
                selectedTabIndex = selectedTabIndex,
                onClick = { index, _ -> selectedTabIndex = index }
            )
        } else {
            ToolboxAppComponents()
        }
    }
}

@Composable
internal fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The row always fills the full width, on top of any modifier the caller passes.
    Row(
        modifier = modifier.fillMaxWidth(),
        content = content,
    )
}

@Composable
fun IconsRow(icons: List<ImageVector>) {
    HorizontalZebra(
        gap = 1.unit,
    ) {
        icons.forEach { icon ->
            TooltipArea(icon.name) {
                Icon(
                    icon = icon,
                    size = 3.unit,
                    iconSize = 4.unit
                )
            }
        }
    }
}

@Composable
internal fun IconsExplorer(iconPack: List<ImageVector>, rowItemCount: Int = 9) {
    VerticalZebra(
        gap = 1.unit,
    ) {
        // For example, 20 icons with 9 per row give fullRows = 2 and lastRowItems = 2, so the rows
        // hold indices 0–8, 9–17 and then 18–19.
        val fullRows = iconPack.size / rowItemCount
        val lastRowItems = iconPack.size % rowItemCount
        var startIndex = 0
        repeat(fullRows) {
            val subList = iconPack.subList(startIndex, startIndex + rowItemCount)
            IconsRow(subList)
            // Moving startIndex forward by a full row makes each subList start where the previous
            // one ended.
            startIndex += rowItemCount
        }
        // A shorter last row is added only when the count is not a multiple of rowItemCount; an
        // empty list produces no rows.
        if (lastRowItems > 0) {
            IconsRow(iconPack.subList(startIndex, startIndex + lastRowItems))
        }
    }
}

@Composable
@Suppress("FunctionName")
internal fun ToolboxAppComponents() {
    VerticalZebra(
        gap = 2.unit,
    ) { }
}

@Composable
@Suppress("FunctionName")
internal fun GatewayComponents() {
    VerticalZebra(
        gap = 2.unit,
    ) {
    }
}
