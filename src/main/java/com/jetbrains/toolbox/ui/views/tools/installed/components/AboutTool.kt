/*
 * Lays out the about view of an installed tool in one scrollable column: a card built from the
 * view state, a separator, then the state's links followed by a link about other versions. Both
 * suspend callbacks are passed unchanged to ToolCard.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewOtherVersionsLink
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun AboutTool(
    about: InstalledToolAboutViewState,
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: suspend () -> Unit,
    scrollableColumnPaddings: PaddingValues = PaddingValues(2.5.unit)
) {
    // The padding defaults to 2.5 units on every side when callers pass none.
    ScrollableColumn(
        contentPadding = scrollableColumnPaddings
    ) {
        ToolCard(about, onLogFileExistenceCheck = onLogFileExistenceCheck, onShowLogFiles = onShowLogFiles)
        ViewSeparator()
        // The trailing lambda passes NewOtherVersionsLink to ToolLinks as extra content, using the
        // same view state.
        ToolLinks(about.links) {
            NewOtherVersionsLink(about.toolId, about.toolName, about.otherVersionsAreAvailable)
        }
    }
}
