/*
 * Shows an installed tool's title with the same layout as the available-tools list. It uses the
 * name, an optional "by {{vendor}}" subtitle and a help icon. The icon's tooltip links to the
 * tool's help URL with a localized "Learn more" label.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import name.kropp.kotlinx.gettext.I18n

@Composable
private fun InstalledToolTitle(
    toolState: InstalledToolViewState,
    titleModifier: Modifier,
    i18n: I18n
) {
    // The subtitle is null when the tool state has no vendor, leaving only the name.
    ItemTitle(
        title = toolState.name,
        modifier = titleModifier,
        subtitle = toolState.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
        iconVisible = toolState.isToolTitleIconVisible(),
        iconContent = getTitleIconContent {
            // The link label after the pipe is localized separately, so the URL itself is never
            // passed through translation.
            ToolTitleContextHelp(
                tooltipText = toolState.toolTitleIconTooltipText(i18n) + " [url]${toolState.helpUrl()}|" + i18n.tr(
                    "Learn more"
                ) + "[/url]",
                iconDescription = it
            )
        }
    )
}
