/*
 * Renders an installed tool's about screen as a scrollable column holding a tool card wired to the
 * log-file callbacks, a separator, then the tool's links followed by an other-versions link.
 * GatewayAwareAboutTool reads LocalGatewayIntegration and picks between two layouts of that same
 * content.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as GatewayAwareViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

/**
 * The default padding pairs APP_HORIZONTAL_PADDING with DEFAULT_BLINKER_SIZE; callers may override
 * it, and null is accepted.
 */
@Composable
internal fun AboutTool(
    about: InstalledToolAboutViewState,
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: suspend () -> Unit,
    scrollableColumnPaddings: PaddingValues? = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
) {
    ScrollableColumn(
        paddingValues = scrollableColumnPaddings
    ) {
        ToolCard(
            about = about,
            onLogFileExistenceCheck = onLogFileExistenceCheck,
            onShowLogFiles = onShowLogFiles
        )

        GatewayAwareViewDelimiter()

        ToolLinks(
            toolLinks = about.links
        ) {
            // Appended as trailing content of ToolLinks, using the tool's id, name and
            // availability flag from the same state.
            NewOtherVersionsLink(about.toolId, about.toolName, about.otherVersionsAreAvailable)
        }
    }
}

@Composable
internal fun GatewayAwareAboutTool(
    about: InstalledToolAboutViewState,
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: suspend () -> Unit,
) {
    val isGatewayIntegration = LocalGatewayIntegration.current
    if (isGatewayIntegration) {
        // The island gets zero padding, and the inner column uses a uniform 2.5-unit padding in
        // place of the default.
        Island(padding = PaddingValues()) {
            AboutTool(about, onLogFileExistenceCheck, onShowLogFiles, PaddingValues(2.5.unit))
        }
    } else {
        AboutTool(about, onLogFileExistenceCheck, onShowLogFiles)
    }
}
