/*
 * Renders the add-server-from-template screen. If the screen's template no longer exists, it shows
 * a not-found card; otherwise it shows the card for that template.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.ui.common.UiRenderer

class AddServerFromTemplateScreenRenderer : UiRenderer<AddServerFromTemplateScreen> {
    @Composable
    override fun render(data: AddServerFromTemplateScreen) {
        val template = data.template
        // The early return means AddServerFromTemplateCard is only reached with a template that
        // passes exists().
        if (!template.exists()) {
            NotFoundCard()
            return
        }
        AddServerFromTemplateCard(template)
    }
}
