/*
 * Renders a card for one installed tool, showing its icon, its name, a "version (build)" subtitle,
 * an optional log-files action and an optional what's-new link. One overload reads the local entry
 * model directly and searches for logs itself through the OS integration when clicked. The other
 * takes a view state plus callbacks, and keeps whether logs exist in remembered state that it
 * re-checks after composition. Both overloads fill the same Card slots, so the layout matches.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.logsDirectory
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding as DefaultCardContentPadding
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.viewmodel.InstalledToolAboutViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea

/**
 * The log action appears only when the tool's settings carry an intellij section; otherwise no
 * action slot is passed.
 */
@Composable
fun ToolCard(tool: ApplicationManagerModelLocalEntryModel, contentPadding: PaddingValues? = DefaultCardContentPadding) {
    val snackbarManager = LocalSnackbarManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    val feedItem = tool.feedItem
    val scope = rememberCoroutineScope()

    Card(
        header = feedItem.name,
        subtitle = "${feedItem.version} (${feedItem.build})",
        contentPadding = contentPadding,
        icon = {
            ImageFromDataUrl(feedItem.icon, feedItem.name + " icon")
        },
        action = if (tool.settingsModel.intellij != null) {
            {
                Button(i18n.tr("Show log files"), {
                    // Runs in the composition's scope, so the work is cancelled if the card leaves
                    // composition.
                    scope.launch {
                        val toolLogFilesLocations = tool.logsDirectory
                        // A null logs directory counts as not found. For example, a null directory
                        // skips the locate call, yields false, and shows the "logs not found"
                        // snackbar.
                        val logFileExists = toolLogFilesLocations?.let {
                            osIntegration.locateToolLogFile(it)
                        } ?: false
                        if (!logFileExists) {
                            snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(feedItem.name))
                        }
                    }
                })
            }
        } else null,
        whatsNewLink = if (feedItem.whatsNew == null) null else {
            {
                WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, true)
            }
        }
    )
}

@Composable
fun ToolCard(about: InstalledToolAboutViewState, contentPadding: PaddingValues? = DefaultCardContentPadding, onLogFileExistenceCheck: () -> Boolean, onShowLogFiles: () -> Unit) {
    // Starts false, so the button is first drawn disabled with the failure tooltip until the check
    // below returns true.
    var logFileExists by remember { mutableStateOf(false) }

    val i18n = LocalI18n.current

    val whatsNewViewState = about.whatsNewInTool

    Card(
        header = about.toolName,
        subtitle = "${about.versionName} (${about.buildNumber})",
        contentPadding = contentPadding,
        icon = {
            ImageFromData(about.icon, about.toolName + " icon")
        },
        action = {
            if (logFileExists) {
                // Enabled only after a successful existence check.
                ShowLogFileButton(true, onShowLogFiles)
            } else {
                // The tooltip explains why the button is disabled.
                TooltipArea(i18n.tr("Failed to locate the log files for {{appName}}", "appName" to about.toolName)) {
                    ShowLogFileButton(false, onShowLogFiles)
                }
            }
        },
        whatsNewLink = if (whatsNewViewState?.whatsNew == null) null else {
            {
                // Rendered only when the view state and its whatsNew are both non-null.
                WhatsNewInToolLink(whatsNewViewState, FusEnums.UISource.TOOL_SETTINGS, false)
            }
        }
    )

    // Re-check for log files whenever the shown tool changes
    LaunchedEffect(about) {
        // Keyed on about, so an unchanged about keeps the earlier result instead of calling the
        // check again on every recomposition.
        logFileExists = onLogFileExistenceCheck()
    }
}

/**
 * Shared button for both states; the caller decides whether it is enabled and whether a tooltip
 * wraps it.
 */
@Composable
private fun ShowLogFileButton(isEnabled: Boolean, onShowLogFiles: () -> Unit) {
    val i18n = LocalI18n.current
    Button(i18n.tr("Show log files"), onShowLogFiles, enabled = isEnabled)
}
