package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

/**
 * A composable class that renders the title of an available tool, including:
 * - The tool name
 * - An optional "by vendor" text
 * - An optional title icon with a context help tooltip
 *
 * @property availableTool The [AvailableToolViewState] that holds the data for the tool.
 * @property i18n The [I18n] instance used for localizing strings.
 */
internal class AvailableToolTitle(
    private val availableTool: AvailableToolViewState,
    private val i18n: I18n
) {
    /**
     * The main composable invocation for rendering the tool title.
     *
     * @param titleModifier Layout or custom modifier to be applied to the title itself.
     */
    @Composable
    operator fun invoke(titleModifier: Modifier) {
        ItemTitle(
            title = availableTool.name,
            modifier = titleModifier,
            secondaryText = availableTool.vendor?.let {
                // A null vendor leaves out the secondary text entirely. Otherwise the {{vendor}}
                // placeholder is filled from the pair passed to tr.
                i18n.tr("by {{vendor}}", "vendor" to it)
            },
            shouldShowExtraLogo = isToolTitleIconVisible(availableTool),
            getTitleIcon = getTitleIconContent {
                // The tooltip text is followed by a space and a [url]target|label[/url] markup, so
                // the help link is shown after the localized "Learn more" label.
                ToolTitleContextHelp(
                    toolTitleIconTooltipText(availableTool, i18n) +
                    " [url]${helpUrl(availableTool)}|${i18n.tr("Learn more")}[/url]",
                    it
                )
            }
        )
    }
}
