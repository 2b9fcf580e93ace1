/*
 * Shows an installed tool's version text inside a tooltip area, laid out in a flow row that can
 * hold extra content after it. Default places the version first and any trailing composable after
 * it, and Opening reuses Default with the opening button layout as that trailing content.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

internal class ToolVersion {
    companion object {
        @Composable
        private fun DisplayVersion(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState
        ) {
            // Used as the key of remember below, so the link-opening callback is recreated only
            // when the composition's URI handler changes.
            val uriHandler = LocalUriHandler.current
            TooltipArea(toolDescription.tooltipText) {
                // Tagged links in the version text are opened through the platform URI handler
                TaggedText(toolDescription.version, onOpenTag = remember(uriHandler) { uriHandler::openUri })
            }
        }

        @Composable
        fun Default(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
            trailingContent: @Composable (() -> Unit)? = null,
        ) {
            ItemContentFlow {
                DisplayVersion(toolDescription)
                // When no trailing content is given, nothing follows the version.
                trailingContent?.invoke()
            }
        }

        @Composable
        fun Opening(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
        ) {
            Default(toolDescription, trailingContent = { ButtonLayout.Opening() })
        }
    }
}
