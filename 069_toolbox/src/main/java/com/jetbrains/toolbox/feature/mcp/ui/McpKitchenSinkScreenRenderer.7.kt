/*
 * Composables that draw MCP server entries and turn their delete icons into database edits through
 * changeDatabase. DeleteEntityButton deletes a whole entity, while the button in McpServer only
 * unlinks one server.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Icon button that deletes [e] from the database when clicked.
 */
@Composable
private fun DeleteEntityButton(e: Entity) {
    IconButton(
        icon = GenericImageKeys.delete,
        onClick = changeDatabase { e.delete() }
    )
}

/**
 * Draws one pairing inside an Island: the client name with a delete icon on the first row, then
 * the server name beneath it.
 */
@Composable
private fun McpServer(userServer: UserMcpServer) {
    Island {
        VerticalZebra(1.unit) {
            VerticalZebraItem {
                Row {
                    Beside {
                        Caption(userServer.client.name)
                    }
                    After {
                        IconButton(
                            icon = GenericImageKeys.delete,
                            onClick = changeDatabase {
                                // Removes only this server's uid from the serverIds of
                                // userServer.clients, so the server entity itself is not deleted
                                // here.
                                userServer.clients.serverIds -= userServer.server.uid
                            }
                        )
                    }
                }
                Caption(userServer.server.name)
            }
        }
    }
}
