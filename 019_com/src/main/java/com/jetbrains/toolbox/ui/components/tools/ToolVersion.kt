/*
 * Renders an installed tool's version label in Compose. DisplayVersion builds the text from the
 * version and an optional branch name, shows it as tagged text inside a tooltip area, and sends
 * link clicks to the platform URI handler. Default places that label in a flow layout with
 * optional trailing content, and Opening supplies an open-action icon as that content.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

private class ToolVersion {
    companion object {
        @Composable
        fun DisplayVersion(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState
        ) {
            val uriHandler = LocalUriHandler.current
            // Blank or missing branch names become null, so the label never ends with a dangling "
            // - "; for example, version "2024.1" with branch "main" gives "2024.1 - main".
            val branchName = toolDescription.revisionInfo?.branchName?.takeIf { it.isNotBlank() }
            val text = if (branchName != null) {
                "${toolDescription.version} - $branchName"
            } else {
                toolDescription.version
            }
            TooltipArea(
                tooltip = toolDescription.tooltipText,
            ) {
                TaggedText(
                    text = text,
                    onOpenLink = remember(uriHandler) { uriHandler::openUri },
                )
            }
        }

        @Composable
        fun Default(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
            trailingContent: (@Composable () -> Unit)? = null
        ) {
            ItemContentFlow {
                DisplayVersion(toolDescription)
                trailingContent?.invoke()
            }
        }

        @Composable
        fun Opening(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
            Default(toolDescription) {
                Icon(
                    key = AllIconsKeys2.Ijent.ActionOpen,
                    contentDescription = null
                )
            }
        }
    }
}
