/*
 * Builds the available-tools label, adding a note on the feed source whenever isRemote() returns
 * false.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
internal fun AvailableToolsStatusText(
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings,
    i18n: I18n
) {
    // Remote feeds get no suffix; otherwise STAGING gives a fixed suffix, FILE and URL show the
    // configured value, and any other source gives none.
    val feedSourceSuffix = if (toolsListViewModel.isRemote()) {
        ""
    } else {
        when (internalSettings.toolFeedSource) {
            ToolFeedSource.STAGING -> " (from https://feed-test.example)"
            // A null or blank path falls through to the missing-path notice; the URL branch below
            // works the same way.
            ToolFeedSource.FILE -> internalSettings.toolFeedFilePath?.takeIf { !it.isBlank() }?.let { " (from $it)" } ?: " (file feed: path is missing)"
            ToolFeedSource.URL -> internalSettings.toolFeedUrl?.takeIf { !it.isBlank() }?.let { " (from $it)" } ?: " (url feed: url is missing)"
            else -> ""
        }
    }
    Text(i18n.tr("Available tools") + feedSourceSuffix)
}
