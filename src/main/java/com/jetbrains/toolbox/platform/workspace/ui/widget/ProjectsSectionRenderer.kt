/*
 * Connects the projects section to the widget section renderer contract by delegating render to
 * ProjectsSection inside the receiver scope.
 */
package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

class ProjectsSectionRenderer : WidgetSectionRenderer {
    @Composable
    override fun WidgetSectionRendererScope.render() = ProjectsSection()
}
