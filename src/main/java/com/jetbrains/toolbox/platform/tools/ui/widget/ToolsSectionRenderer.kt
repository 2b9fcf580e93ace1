/*
 * Renders the tools section of a widget from every ToolOrderEntity record, sorted by its order
 * field. With no records it shows an empty section with a hint and a call to action. Otherwise it
 * lists one row per tool. Both branches share the same title and the navigate-to-tools callback.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import androidx.compose.material.Text

/**
 * Delegates straight to ToolsSection inside the renderer scope with the default modifier.
 */
class ToolsSectionRenderer : WidgetSectionRenderer {
    @Composable
    override fun WidgetSectionRendererScope.render() {
        ToolsSection()
    }
}

@Composable
fun WidgetSectionRendererScope.ToolsSection(modifier: Modifier = Modifier) {
    // Remembered once, so the header and the call to action trigger the same navigation action.
    val openToolsCallback = rememberActionCallback(UIActions.navigateToTools)

    // Tools in their current order
    val toolInfos = ToolOrderEntity.all()
        .sortedBy { it.order }
        .map { it.toolInfo }

    if (toolInfos.isEmpty()) {
        // If empty then render section with options on how to install the tool and CTA to view available tools
        ToolsEmptySection(openToolsCallback, modifier)
    } else {
        // Render tools as section items
        WidgetSectionItem(sectionId, modifier) {
            // Takes sectionId explicitly from the outer renderer scope, not through the inner item
            // scope's receiver, so the header gets the section's own id.
            val sectionId = this@ToolsSection.sectionId
            header(sectionId, openToolsCallback) {
                toolsTitle()
            }
            // Each row is keyed by the tool's eid: eid 42 gives key "tool-42", so rows keep their
            // identity when the order changes.
            items(
                elements = toolInfos,
                key = { "tool-${it.eid}" }
            ) { toolInfo, itemModifier ->
                ToolRow(toolInfo, itemModifier)
            }
        }
    }
}

@Composable
private fun WidgetSectionRendererScope.ToolsEmptySection(openToolsCallback: () -> Unit, modifier: Modifier = Modifier) {
    WidgetEmptySection(sectionId, modifier) {
        header(this@ToolsEmptySection.sectionId, openToolsCallback) {
            toolsTitle()
        }

        description(LocalI18n.current.tr("No tools installed yet. Install a tool to start working."))
        // Tapping the call to action runs the same navigation as the header.
        cta(trl("View available tools")) {
            openToolsCallback()
        }
    }
}

/**
 * Shared by both the empty and the filled section, so the title reads the same in either state.
 */
private fun WidgetSectionHeaderScope.toolsTitle() {
    title {
        Text(LocalI18n.current.tr("Tools"))
    }
}
