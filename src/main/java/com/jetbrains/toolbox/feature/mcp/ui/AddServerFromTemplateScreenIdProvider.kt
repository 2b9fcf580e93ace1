/*
 * Supplies the screen id for adding a server from a template. Every IdProvider call is forwarded
 * to a provider obtained from captureId.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.rhizome.ui.IdProvider
import com.jetbrains.toolbox.rhizome.ui.captureId

class AddServerFromTemplateScreenIdProvider private constructor(
    private val templateIdProvider: IdProvider<String>,
) : IdProvider<String> by templateIdProvider {
    companion object {
        @Composable
        fun create(template: McpServerTemplate): AddServerFromTemplateScreenIdProvider =
            AddServerFromTemplateScreenIdProvider(
                captureId(remember(template) { { "add-server-from-template-${template.templateId}" } }),
            )
    }
}
