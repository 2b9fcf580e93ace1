/*
 * Renders a tool's version text inside a tooltip area showing the description's tooltip text, and
 * opens links in that text through the platform URI handler. Default lays the version out in an
 * ItemContentFlow followed by optional trailing content. Opening reuses Default and passes a small
 * spinner as that trailing content. Both public entry points share the private DisplayVersion.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

/**
 * Component representing a tool version.
 */
internal class ToolVersion {
    companion object {
        @Composable
        private fun DisplayVersion(toolDescription: ToolDescriptionViewState) {
            val uriHandler = LocalUriHandler.current
            TooltipArea(
                description = toolDescription.tooltipText,
            ) {
                // Keying remember on uriHandler keeps the same click callback across
                // recompositions, so a new method reference is created only when the handler
                // changes.
                TaggedText(
                    text = toolDescription.version,
                    onLinkClicked = remember(uriHandler) { uriHandler::openUri }
                )
            }
        }

        /**
         * The default content for the tool version.
         */
        @Composable
        fun Default(
            toolDescription: ToolDescriptionViewState,
            trailingContent: @Composable (() -> Unit)? = null
        ) {
            ItemContentFlow {
                DisplayVersion(toolDescription)
                // When trailingContent is null, nothing is drawn after the version.
                trailingContent?.invoke()
            }
        }

        /**
         * The content for the opening tool version.
         */
        @Composable
        fun Opening(toolDescription: ToolDescriptionViewState) = Default(
            toolDescription = toolDescription,
            trailingContent = {
                Spinner(
                    color = Icons.textBodyMedium,
                    diameter = 12.dp,
                    strokeWidth = 2.dp
                )
            }
        )
    }
}
