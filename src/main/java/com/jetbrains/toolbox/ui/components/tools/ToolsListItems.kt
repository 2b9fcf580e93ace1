/*
 * Builds the header of the available-tools section. ColumnHeader receives the count, whether to
 * show indicators and whether anything is new, and its title slot holds the hotkey box. The
 * hotkey's label follows the current visibility, while its action is hideAvailableTools in both
 * cases.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.ui.navigation.HideAvailableTools
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

/**
 * Header of the available-tools section: its title (with the feed a local list comes from when that is not the default one)
 * behind the hide/show hotkey, and the tool count and "new" marker while the section is collapsed.
 */
@Composable
internal fun ToolsListItems(
    filteredAvailableTools: List<AvailableToolViewState>,
    tbeWarningVisible: Boolean,
    finalAvailableToolsVisibility: State<Boolean>,
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    // Indicators show only while the section is collapsed and no TBE warning is shown. The count
    // is the size of the filtered list, so three matches show 3 even when more tools exist. A tool
    // with no freshness period never counts as new.
    ColumnHeader(
        filteredAvailableTools.size,
        displayIndicators = !tbeWarningVisible && !finalAvailableToolsVisibility.value,
        new = filteredAvailableTools.any { it.freshnessPeriod?.run { isFresh && freshness == Freshness.Unseen } ?: false }
    ) {
        // One action serves both hide and show; only the label is chosen from the current
        // visibility.
        BoxWithHotkey(
            HideAvailableTools,
            if (finalAvailableToolsVisibility.value) i18n.tr("Hide available tools") else i18n.tr("Show available tools"),
            action = hideAvailableTools
        ) {
            // A remote list never gets a suffix. For a file or URL feed, the path or URL is
            // appended, or a "missing" note when it is null or blank. For example, a URL feed with
            // a blank URL gives "Available tools (url feed: url is missing)".
            val source = if (toolsListViewModel.isRemote) "" else when (internalSettings.toolFeedSource) {
                ToolFeedSource.FILE -> internalSettings.toolFeedFilePath?.takeIf { it.isNotBlank() }?.let { " (from $it)" } ?: " (file feed: path is missing)"
                ToolFeedSource.URL -> internalSettings.toolFeedUrl?.takeIf { it.isNotBlank() }?.let { " (from $it)" } ?: " (url feed: url is missing)"
                else -> ""
            }
            // The suffix is appended after translation, so it always stays untranslated.
            Text(i18n.tr("Available tools") + source)
        }
    }
}
