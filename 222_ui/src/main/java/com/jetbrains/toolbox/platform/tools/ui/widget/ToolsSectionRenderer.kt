package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * Renders the tools section by calling ToolsSection with no arguments.
 */
class ToolsSectionRenderer : WidgetSectionRenderer {
    @Composable
    override fun WidgetSectionRendererScope.render() {
        ToolsSection()
    }
}
