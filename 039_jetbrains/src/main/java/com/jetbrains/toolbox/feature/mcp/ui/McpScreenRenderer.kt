/*
 * Renders a tabbed screen with pages for MCP servers and clients, plus an optional kitchen-sink
 * page. On each composition, render applies background colors, reads the remembered selected tab
 * index and builds a list of tab items, each pairing a title with the composable that draws its
 * page. The same list and index go to both the header tab row and the content area. Picking a tab
 * in the row writes the new index to state, which recomposes the screen and switches the shown
 * page.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.ui.pages.McpClientsPage
import com.jetbrains.toolbox.feature.mcp.ui.pages.McpServersPage
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.layout.views.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit

internal class McpScreenRenderer(
    private val mcpClientApplications: McpClientApplications,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager
) : UiRenderModule {
    @Composable
    override fun render(vararg data: Any) {
        // Applies backgroundColors as an effect of composing this screen, before any tab content
        // is laid out.
        BackgroundColorsEffect(backgroundColors)
        // Remembered so the choice survives recompositions; it starts at 0, the Servers tab.
        var selectedTabIndex by remember { mutableStateOf(0) }
        // Rebuilt on every recomposition, so the internal settings flag is re-read each time. The
        // order of the add calls fixes each tab's index: Servers is 0, Clients is 1, and Kitchen
        // Sink is 2 when present.
        val tabs = buildList {
            add(
                TabSwitchItemTitleImpl(title = "Servers", padding = PaddingValues(bottom = 20.dp)) {
                    McpServersPage()
                }
            )
            add(
                TabSwitchItemTitleImpl(title = "Clients", padding = PaddingValues(bottom = 20.dp)) {
                    McpClientsPage(mcpClientApplications, toolManager)
                }
            )
            // The kitchen sink tab is only shown when enabled in the internal settings
            if ((settingsManager.settings.value as SelfSettings).internal.mcpKitchenSink) {
                add(
                    TabSwitchItemTitleImpl(title = "Kitchen Sink", padding = PaddingValues(bottom = 20.dp)) {
                        McpKitchenSink(mcpClientApplications)
                    }
                )
            }
        }


        // Pads one unit at start, end and bottom but not at the top, so the header sits flush with
        // the top edge.
        Column(
            Modifier.padding(PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TabSwitchLayout(
                header = {
                    Island(
                        padding = PaddingValues(top = 0.25.unit, start = 2.5.unit, end = 2.5.unit, bottom = 0.75.unit)
                    ) {
                        // The index passed to onTabSelected is stored and its second argument is
                        // ignored. Because this row and the content below share the same tabs and
                        // selectedTabIndex, the highlighted title and the shown page stay in step.
                        TabSwitchTabRow(
                            tabs = tabs,
                            selectedTabIndex = selectedTabIndex,
                            onTabSelected = { index, _ -> selectedTabIndex = index },
                            modifier = Modifier.fillMaxWidth(),
                            offset = 0.unit,
                            gap = 3.25.unit
                        )
                    }
                }
            ) {
                // Adds one unit of vertical space between the header island and the page content.
                Spacer(Modifier.height(1.unit))
                TabSwitchTabContent(tabs = tabs, selectedTabIndex = selectedTabIndex)
            }
        }
    }
}
