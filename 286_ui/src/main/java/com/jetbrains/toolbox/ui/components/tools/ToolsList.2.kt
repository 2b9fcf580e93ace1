/*
 * Shows three status messages for a tool list, each with text translated through LocalI18n: a
 * Loader wrapping loading text, a warning when available tools cannot be read, and an empty-state
 * message when the tool list itself fails. The first two share a top-start Box padded with
 * DefaultItemContentPadding.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText

@Composable
internal fun ToolsLoadingMessage() {
    // Read during composition, so the text follows whatever i18n provider is in scope here.
    val i18n = LocalI18n.current
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(DefaultItemContentPadding)
    ) {
        Loader {
            SecondaryText(i18n.tr("Loading..."))
        }
    }
}

@Composable
internal fun AvailableToolsFailedWarning() {
    val i18n = LocalI18n.current
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(DefaultItemContentPadding)
    ) {
        SecondaryText(
            text = i18n.tr("Cannot read the list of available tools. Try to update Toolbox App, then reconnect.")
        )
    }
}

/**
 * Uses NoContent instead of the padded Box, so its layout comes from that component.
 */
@Composable
private fun ToolsFailedMessage() {
    val i18n = LocalI18n.current
    NoContent(
        text = i18n.tr("Cannot read the list of tools. Try to update Toolbox App, then reconnect.")
    )
}
