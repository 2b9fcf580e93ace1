/*
 * Builds a tabbed view from a header island holding a tab row and a content area that shows the
 * selected tab. The same items and selectedTabIndex go to both the row and the content, which
 * keeps the two in step. Nothing here stores the selection, so the caller owns the index and must
 * change it from onSwitch.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit

/**
 * The modifier parameter applies to the whole layout, while islandModifier reaches only the header
 * island.
 */
@Composable
fun GatewayTabSwitch(
    items: List<TabSwitchItem<*>>,
    selectedTabIndex: Int,
    onSwitch: (index: Int, e: EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    islandModifier : Modifier = Modifier,
) {
    TabSwitchLayout(
        modifier = modifier,
        header = {
            SmallIsland(
                modifier = islandModifier,
                padding = PaddingValues(top = 0.25.unit, bottom = 0.75.unit, start = 2.5.unit, end = 2.5.unit)
            ) {
                // A light theme colors the header tabs with the primary color; a dark theme uses
                // the inherited content color instead.
                val headerTabColor = if (MaterialTheme.colors.isLight) {
                    MaterialTheme.colors.primary
                } else {
                    LocalContentColor.current
                }

                // The row has zero elevation and fills the island's width. The island pads 0.25
                // units above and 0.75 below, so the tabs sit nearer its top edge.
                TabSwitchTabRow(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    onSwitch = onSwitch,
                    modifier = Modifier.fillMaxWidth(),
                    headerTabColor = headerTabColor,
                    rowElevation = 0.unit,
                    tabHeight = 3.25.unit
                )
            }
        },
        content = {
            TabSwitchTabContent(
                items = items,
                selectedTabIndex = selectedTabIndex
            )
        }
    )
}
