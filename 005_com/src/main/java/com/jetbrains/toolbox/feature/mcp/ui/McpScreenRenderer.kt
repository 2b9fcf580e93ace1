/*
 * Draws the MCP screen as a top spacer followed by a padded, scrollable island that lists the
 * configured servers and then the available servers. The injected UserMcpServers reaches only the
 * available-servers section.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feature.mcp.config.UserMcpServers
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Keeps the UserMcpServers instance so that each call to render can pass it to
 * AvailableMcpServers.
 */
class McpScreenRenderer(
    private val userMcpServers: UserMcpServers
) : UiRenderModule {

    @Composable
    override fun render(vararg data: Any?) {
        ViewTopSpacer()
        // The island gets one unit of padding on every side and sits below the top spacer.
        Island(modifier = Modifier.padding(PaddingValues(1.unit))) {
            ScrollableColumn {
                VerticalZebra(1.unit) {
                    McpServers()
                    // The 3.dp spacer adds extra separation between the two server sections inside
                    // the zebra-striped column.
                    Spacer(modifier = Modifier.height(3.dp))
                    AvailableMcpServers(userMcpServers)
                }
            }
        }
    }
}
