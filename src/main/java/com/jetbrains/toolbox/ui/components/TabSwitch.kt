/*
 * Builds a tabbed view with a tab row inside an island on top and the selected tab's content
 * below, in an island body with a footer slot. The same items and selectedTabIndex feed both the
 * row and the content. Selection therefore comes from the caller's index, and a tap is reported
 * through onSwitch with the chosen index and an event generator. BasicTabSwitch forwards to
 * TabSwitch and keeps its default footer arguments.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBody
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit
import androidx.compose.foundation.layout.PaddingValues

/**
 * The tab switch without a footer.
 */
@Composable
fun BasicTabSwitch(items: List<TabSwitchItem>, selectedTabIndex: Int, onSwitch: (Int, EventGenerator) -> Unit) =
    TabSwitch(items, selectedTabIndex = selectedTabIndex, onSwitch = onSwitch)

/**
 * The three modifiers go to the whole layout, the tab row island and the content body.
 * footerVisible and footer are passed straight to IslandViewFooter, even when footer is null.
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    footerVisible: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    islandModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
    TabSwitchLayout(
        modifier = modifier,
        tabRow = {
            Island(
                modifier = islandModifier,
                contentPadding = PaddingValues(2.5.unit, 0.25.unit, 2.5.unit, 0.75.unit)
            ) {
                // A zero delimiter places the tabs side by side across the full island width.
                TabSwitchTabRow(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    onSwitch = onSwitch,
                    modifier = Modifier.fillMaxWidth(),
                    tabDelimiter = 0.unit,
                    tabHeight = 3.25.unit
                )
            }
        },
        tabContent = {
            Spacer(Modifier.height(1.unit))
            IslandViewBody(
                modifier = contentModifier,
                content = {
                    TabSwitchTabContent(
                        items = items,
                        selectedTabIndex = selectedTabIndex,
                    )
                },
                footer = {
                    IslandViewFooter(
                        visible = footerVisible,
                        content = footer
                    )
                }
            )
        }
    )

}
