/*
 * Renders an installed tool's version label: the version, suffixed with any non-blank branch name,
 * shown inside a tooltip, where clicking a tagged segment opens its URI. Default lays the label
 * out in a flow with optional trailing content, and Opening passes a spinner as that content.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.jewel.foundation.theme.JewelTheme

internal class ToolVersion {
  companion object {
    @Composable
    internal fun DisplayVersion(
      toolDescription: InstalledToolViewState.ToolDescriptionViewState,
    ) {
      val uriHandler = LocalUriHandler.current
      val revisionInfo = toolDescription.revisionInfo
      // A blank branch name counts as absent, so version 2.1 with branch " " shows "2.1", while
      // branch "eap" shows "2.1 - eap".
      val branchName = revisionInfo?.branchName?.takeIf { it.isNotBlank() }
      val displayText =
        if (branchName != null) "${toolDescription.version} - $branchName" else toolDescription.version

      TooltipArea(toolDescription.tooltipText) {
        // Keyed on the handler, so recompositions reuse the same callback until the handler
        // changes.
        val onTagClick = remember(uriHandler) {
          uriHandler::openUri
        }

        TaggedText(displayText, onTagClick = onTagClick)
      }
    }

    @Composable
    fun Default(
      toolDescription: InstalledToolViewState.ToolDescriptionViewState,
      trailingContent: (@Composable () -> Unit)? = null,
    ) {
      ItemContentFlow {
        DisplayVersion(toolDescription)
        trailingContent?.invoke()
      }
    }

    @Composable
    fun Opening(
      toolDescription: InstalledToolViewState.ToolDescriptionViewState,
    ) {
      Default(toolDescription, trailingContent = {
        IndeterminateSpinner(
          color = JewelTheme.globalColors.text.normal,
        )
      })
    }
  }
}
