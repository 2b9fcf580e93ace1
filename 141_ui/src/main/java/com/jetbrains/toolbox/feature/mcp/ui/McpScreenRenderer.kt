/*
 * Draws the MCP screen as a tab switcher over a gradient background, with Servers, Clients and an
 * optional Kitchen Sink tab. The tab list is rebuilt on every recomposition from the current
 * settings. That one list feeds both the tab row in the wide extras area and the content area
 * below it. The selected tab lives in a remembered index that the row updates on click and that is
 * clamped before use.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.ui.pages.McpClientsPage
import com.jetbrains.toolbox.feature.mcp.ui.pages.McpServersPage
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewScrollableArea
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.layout.VSpacer

class McpScreenRenderer(
    private val mcpClientApplications: McpClientApplications,
    private val settingsManager: SettingsManager
) : UiRenderModule {
    @Composable
    fun render(vararg data: Any?) {
        DefaultGradientBackgroundEffect(backgroundColors)

        // Kept across recompositions by remember; starts at 0, the Servers tab.
        var selectedTabIndex by remember { mutableStateOf(0) }
        // Collecting settings as state makes this composable recompose when they change, so the
        // tab list below follows the internal flag.
        val settings by settingsManager.settings.collectAsState()
        // Insertion order fixes the indices: 0 is Servers, 1 is Clients and 2 is Kitchen Sink when
        // present.
        val tabItems = buildList {
            add(TabSwitchItemTitleImpl("Servers", isDisabled = false, contentPadding = PaddingValues(), content = { McpServersPage() }))
            add(TabSwitchItemTitleImpl("Clients", isDisabled = false, contentPadding = PaddingValues(), content = {
                ViewScrollableArea {
                    McpClientsPage(mcpClientApplications = mcpClientApplications)
                }
            }))
            // The kitchen sink tab is only shown when enabled in the internal settings
            if (settings.internal.mcpKitchenSink) {
                add(
                    TabSwitchItemTitleImpl(
                        localizedTitle = "Kitchen Sink",
                        isDisabled = false,
                        contentPadding = PaddingValues(),
                        content = {
                            ViewScrollableArea {
                                McpKitchenSink(mcpClientApplications = mcpClientApplications)
                            }
                        }
                    )
                )
            }
        }
        // Clamps the stored index without overwriting it: if Kitchen Sink (index 2) was selected
        // and the flag turns off, lastIndex is 1 so Clients shows, and turning it back on shows
        // Kitchen Sink again.
        val shownTabIndex = selectedTabIndex.coerceAtMost(tabItems.lastIndex)
        TabSwitchLayout(
            wideExtras = {
                Island(padding = PaddingValues(bottom = 0.75.unit, top = 0.25.unit, start = 2.5.unit, end = 2.5.unit)) {
                    // Row and content get the same list and index so they stay in step; the second
                    // callback argument is ignored.
                    TabSwitchTabRow(
                        items = tabItems,
                        selectedIndex = shownTabIndex,
                        onUpdateSelectedIndex = { index, _ -> selectedTabIndex = index },
                        modifier = Modifier.fillMaxWidth(),
                        horizontalSpacing = 0.unit,
                        effectHeight = 3.25.unit
                    )
                }
            },
            content = {
                VSpacer(1.unit)
                TabSwitchTabContent(items = tabItems, selectedIndex = shownTabIndex)
            }
        )
    }
}
