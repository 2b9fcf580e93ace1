/*
 * Renders an installed tool's About section as a card, a separator, then a links row ending in an
 * other-versions link. The first overload builds it from a data-model entry and the application
 * manager state read from a composition local. The second takes a precomputed view state and
 * passes the log-file callbacks on to the card.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink as OtherVersionsLink
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding as DefaultCardContentPadding
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.viewmodel.InstalledToolAboutViewState
import org.jetbrains.crystal.geometry.unit

@Composable
fun ToolAbout(tool: ApplicationManagerModelLocalEntryModel) {
    val manager = LocalApplicationManager.current
    // collectAsState subscribes to the manager state, so this composable recomposes and rechecks
    // remote entries when they change.
    val state by manager.state.collectAsState()
    // Horizontal padding is zero and only the default top and bottom padding are kept.
    ToolCard(tool, PaddingValues(0.unit, top = DefaultCardContentPadding.calculateTopPadding(), 0.unit, DefaultCardContentPadding.calculateBottomPadding()))

    ViewDelimiter()

    ToolLinks(tool.feedItem) {
        // True if any remote entry shares this tool's application type; an empty remote list gives
        // false.
        val otherVersionsAreAvailable = state.remote.any { remoteItem -> remoteItem.feedItem.applicationType == tool.feedItem.applicationType }
        OtherVersionsLink(tool.feedItem.applicationType, tool.feedItem.name, otherVersionsAreAvailable)
    }
}

@Composable
fun ToolAbout(about: InstalledToolAboutViewState, onLogFileExistenceCheck: () -> Boolean, onShowLogFiles: () -> Unit) {
    ToolCard(
        about,
        PaddingValues(0.unit, top = DefaultCardContentPadding.calculateTopPadding(), 0.unit, DefaultCardContentPadding.calculateBottomPadding()),
        onLogFileExistenceCheck, onShowLogFiles
    )

    ViewDelimiter()

    ToolLinks(about.links) {
        // Availability comes already computed in the view state rather than from scanning remote
        // entries here.
        NewOtherVersionsLink(about.toolId, about.toolName, about.otherVersionsAreAvailable)
    }
}
