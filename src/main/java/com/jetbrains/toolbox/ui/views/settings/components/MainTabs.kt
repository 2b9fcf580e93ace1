/*
 * Builds the settings screen's tab bar and search box. The tab row sits on the left and the search
 * field on the right, inside a padded island, with the selected tab's content shown below.
 * MainTabs holds no state of its own: the caller owns the selected index and the filter text and
 * gets changes back through onTabChange and onFilterChange. SearchInput passes edits straight
 * through and logs search events to a usage counter chosen by the current tab.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.TextFieldValue

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.SearchField
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.VSpacer

/**
 * items and selectedTabIndex feed both the tab row and the tab content, so the highlighted tab and
 * the shown content stay in step. selectedTab only picks the statistics counter, so the caller
 * must keep it matching selectedTabIndex.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTab: Tab,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (Int, UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    TabSwitchLayout(
        modifier,
        tabRow = {
            Island(
                contentPadding = PaddingValues(start = 2.5.unit, top = 0.25.unit, end = 1.5.unit, bottom = 0.75.unit)
            ) {
                Row {
                    // weight(1f) gives the tab row all the width the search row leaves over, so
                    // the search field keeps its size and the tabs take the rest.
                    Row(
                        modifier = Modifier.weight(1f)
                    ) {
                        // The tab row reports its own generator type, which is converted with
                        // toFusUIGenerator before onTabChange receives it.
                        TabSwitchTabRow(
                            items,
                            selectedTabIndex,
                            { index, uiGenerator -> onTabChange(index, uiGenerator.toFusUIGenerator()) },
                            modifier = Modifier.fillMaxWidth(),
                            edgePadding = 0.unit,
                            tabDelimiter = 3.25.unit
                        )
                    }

                    // Pinning the height to the default tab height lets CenterVertically line the
                    // search field up with the tabs. The start padding keeps a gap between the
                    // tabs and the search field.
                    Row(
                        modifier = Modifier.height(defaultTabHeight).padding(start = 2.unit),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // selectedTab is passed so that search events go to the counter of the tab
                        // that is visible.
                        SearchInput(selectedTab, filter, onFilterChange)
                    }
                }
            }
        },
        tabContent = {
            VSpacer(1.unit)
            TabSwitchTabContent(
                items,
                selectedTabIndex,
                Modifier.clip(islandShape)
            )
        }
    )
}

/**
 * The value and its changes pass through unchanged; this wrapper only adds usage logging around
 * SearchField.
 */
@Composable
private fun SearchInput(tab: Tab, value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit) {
    // The manager is read once during composition, and both callbacks below capture that instance.
    val statisticsManager = LocalStatisticsManager.current
    // Read during composition and attached to every search event so that events can be told apart
    // by window.
    val windowId = LocalWindowId.current.name

    // The when is exhaustive over Tab, so a new Tab value won't compile until it gets a counter.
    // Both search events log to the counter of the tab shown at composition.
    val counter: VarargEventId<FusFieldDescriptions.UITabAction> = when (tab) {
        Tab.Tools -> Fus.Counters.UI.tools
        Tab.Projects -> Fus.Counters.UI.projects
        Tab.Services -> Fus.Counters.UI.services
    }

    SearchField(
        value = value,
        onValueChange = onValueChange,
        onActivated = { uIGenerator ->
            statisticsManager.logger.logVararg(counter) {
                // Activation is tagged with whichever generator SearchField passes to onActivated.
                this.action = UIAction.SEARCH_ACTIVATION
                this.generator = uIGenerator
                this.windowId = windowId
            }
        },
        onSearchStarted = {
            statisticsManager.logger.logVararg(counter) {
                this.action = UIAction.SEARCH
                // Query updates are always tagged as keyboard input. Focus events use the
                // generator that SearchField reports instead.
                this.generator = UIGenerator.KEYBOARD
                this.windowId = windowId
            }
        })
}
