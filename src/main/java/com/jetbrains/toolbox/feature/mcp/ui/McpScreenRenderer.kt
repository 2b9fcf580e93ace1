/*
 * Renders the MCP screen as a tab switcher inside a padded column, with a tab row wrapped in an
 * Island above the selected tab's content. The tab list is rebuilt on each recomposition from the
 * current settings. Servers and Clients are always present, and Kitchen Sink is appended when the
 * internal setting is on. The selected index lives in remembered Compose state that the tab row's
 * switch callback writes, and the row and the content both read the same clamped index so they
 * stay in step.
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
import androidx.compose.runtime.collectAsState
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
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.components.layout.views.BackgroundColorsEffect
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit

// The MCP screen's own background colours are in no part: it takes the program's colours for a screen without its own.
private val backgroundColors = unknownBackgroundColors

/**
 * Holds the dependencies handed down to the Clients and Kitchen Sink pages; the Servers page takes
 * none of them.
 */
class McpScreenRenderer(
    private val mcpClientApplications: McpClientApplications,
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager
) : UiRenderModule {
    /**
     * The vararg data is never read; everything shown comes from the constructor dependencies and
     * the settings flow.
     */
    @Composable
    override fun render(vararg data: Any) {
        // Applies the file-level fallback background colours while this screen is composed.
        BackgroundColorsEffect(backgroundColors)

        // Starts on the first tab (Servers) and survives recomposition through remember.
        var selectedTabIndex by remember { mutableStateOf(0) }
        // Collecting settings as state makes the screen recompose when mcpKitchenSink changes,
        // which rebuilds the tab list below.
        val settings by settingsManager.settings.collectAsState()
        val items = buildList {
            // Only this tab passes scrollable = false; the other tabs leave it at the
            // constructor's default.
            add(
                TabSwitchItemTitleImpl(
                    title = "Servers",
                    scrollable = false,
                    contentPadding = PaddingValues(bottom = 20.dp),
                    content = { McpServersPage() }
                )
            )
            add(
                TabSwitchItemTitleImpl(
                    title = "Clients",
                    contentPadding = PaddingValues(bottom = 20.dp),
                    content = { McpClientsPage(mcpClientApplications, toolManager) }
                )
            )

            // Internal-only tab, shown when the internal setting is enabled
            if (settings.internal.mcpKitchenSink) {
                add(
                    TabSwitchItemTitleImpl(
                        title = "Kitchen Sink",
                        contentPadding = PaddingValues(bottom = 20.dp),
                        content = { McpKitchenSink(mcpClientApplications) }
                    )
                )
            }
        }
        // Example: with Kitchen Sink selected (index 2), turning the setting off leaves two tabs,
        // so lastIndex is 1 and Clients is shown. selectedTabIndex still holds 2, so turning the
        // setting back on shows Kitchen Sink again.
        val shownTabIndex = selectedTabIndex.coerceAtMost(items.lastIndex)

        Column(
            modifier = Modifier
                .padding(
                    PaddingValues(
                        start = 1.unit,
                        end = 1.unit,
                        bottom = 1.unit,
                    )
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The row and the content get the same items list and shownTabIndex, so the
            // highlighted tab always matches the page drawn.
            TabSwitchLayout(
                tabRow = {
                    Island(
                        padding = PaddingValues(
                            start = 2.5.unit,
                            top = 0.25.unit,
                            end = 2.5.unit,
                            bottom = 0.75.unit
                        ),
                    ) {
                        TabSwitchTabRow(
                            items = items,
                            selectedTabIndex = shownTabIndex,
                            onSwitch = { index, _ -> selectedTabIndex = index },
                            modifier = Modifier.fillMaxWidth(),
                            edgePadding = 0.unit,
                            tabDelimiter = 3.25.unit
                        )
                    }
                },
                tabContent = {
                    Spacer(modifier = Modifier.height(1.unit))
                    TabSwitchTabContent(
                        items = items,
                        selectedTabIndex = shownTabIndex,
                    )
                }

            )
        }
    }
}
