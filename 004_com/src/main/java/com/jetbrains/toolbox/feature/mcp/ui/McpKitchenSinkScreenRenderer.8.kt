/*
 * Two private composables for the MCP screen: one shows an icon button whose click deletes a given
 * entity as a database change, and the other frames a user server's content inside an island with
 * striped rows.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun DeleteEntityButton(e: Entity) {
    // Only the change itself is remembered; changeDatabase turns it into the click handler.
    val deleteChange: ChangeScope.() -> Unit = remember(e) {
        { with(e) { delete() } }
    }
    IconButton(
        GenericImageKeys.delete,
        onClick = deleteChange.changeDatabase()
    )
}

@Composable
private fun McpServer(userServer: UserMcpServer) {
    Island {
        VerticalZebra(1.unit) {
            mcpServerContent(userServer)
        }
    }
}
