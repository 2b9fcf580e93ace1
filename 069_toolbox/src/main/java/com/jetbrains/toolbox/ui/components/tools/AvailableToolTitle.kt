/*
 * Builds the title for an available tool from its name and an optional translated vendor line.
 * When isToolTitleIconVisible allows it, an icon is added whose context help combines tooltip text
 * with a translated learn-more link.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

class AvailableToolTitle(
    private val availableTool: AvailableToolViewState,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(titleModifier: Modifier) {
        val toolTitle = availableTool.name
        val toolVendor = availableTool.vendor
        // With no vendor, the title description is null. Otherwise the vendor is substituted into
        // the translated template.
        val titleDesc = toolVendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) }

        ItemTitle(
            toolTitle, titleModifier, titleDesc,
            isToolTitleIconVisible(availableTool),
            titleIconContent = getTitleIconContent { iconDescription ->
                ToolTitleContextHelp(
                    toolTitleIconTooltipText(availableTool, i18n) + " [url]${helpUrl(availableTool)}|${
                        i18n.tr(
                            "Learn more"
                        )
                    }[/url]",
                    iconDescription
                )
            }
        )
    }
}
