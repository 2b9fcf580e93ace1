/*
 * Shows an available tool's name as a title. A localized "by {{vendor}}" subtitle appears only
 * when a vendor is set. An optional help icon's tooltip joins the tool's own explanation text with
 * a localized "Learn more" link to its help URL.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import name.kropp.kotlinx.gettext.I18n

@Composable
private fun AvailableToolTitle(
    availableTool: AvailableToolViewState,
    titleModifier: Modifier,
    i18n: I18n
) {
    // When vendor is null, the let call yields null, so no subtitle is passed.
    ItemTitle(
        title = availableTool.name,
        modifier = titleModifier,
        subtitle = availableTool.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
        iconVisible = availableTool.isToolTitleIconVisible(),
        iconContent = getTitleIconContent {
            // The tooltip markup is built as explanation text, a space, then [url]helpUrl|Learn
            // more[/url]; it is the icon description supplied by getTitleIconContent.
            ToolTitleContextHelp(
                tooltipText = availableTool.toolTitleIconTooltipText(i18n) + " [url]${availableTool.helpUrl()}|" + i18n.tr(
                    "Learn more"
                ) + "[/url]",
                iconDescription = it
            )
        }

    )
}
