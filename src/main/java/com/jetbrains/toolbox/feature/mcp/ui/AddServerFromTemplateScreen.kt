/*
 * Navigation screen that holds an MCP server template and gets its id from a separate provider.
 * The id is read from that provider each time it is accessed. create has to be called inside
 * composition, because the provider comes from a composable factory.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.ui.navigation.Screen

class AddServerFromTemplateScreen(
    val template: McpServerTemplate,
    private val screenIdProvider: AddServerFromTemplateScreenIdProvider,
) : Screen() {
    override val id: String
        get() = screenIdProvider.get()

    companion object {
        @Composable
        internal fun create(template: McpServerTemplate): AddServerFromTemplateScreen =
            AddServerFromTemplateScreen(
                template,
                AddServerFromTemplateScreenIdProvider.create(template),
            )
    }
}
