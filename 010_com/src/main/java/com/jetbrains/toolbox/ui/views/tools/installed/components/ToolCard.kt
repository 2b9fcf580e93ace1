/*
 * Renders a card for an installed tool with its name, "version (build)" subtitle, icon, a
 * log-files button and an optional what's-new link. Log-file availability is held as local state
 * that a suspend check, run in an effect keyed on the about state, sets. The button is disabled
 * and wrapped in an explanatory tooltip until that check returns true.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding as DefaultCardContentPadding
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea

@Composable
fun ToolCard(
    about: InstalledToolAboutViewState,
    contentPadding: PaddingValues? = DefaultCardContentPadding,
    onLogFileExistenceCheck: suspend () -> Boolean,
    onShowLogFiles: () -> Unit
) {
  // Starts false, so the disabled button and its tooltip show until the first check finishes.
  // Because remember has no key, the previous tool's result stays until a new check completes.
  var logFileExists by remember { mutableStateOf(false) }
  val i18n = LocalI18n.current
  Card(
      title = about.toolName,
      subtitle = "${about.versionName} (${about.buildNumber})",
      contentPadding = contentPadding,
      icon = {
        ImageFromData(about.icon, contentDescription = "${about.toolName} icon")
      },
      buttons = {
        if (logFileExists) {
          ShowLogFileButton(enabled = true, onClick = onShowLogFiles)
        } else {
          // The localized message substitutes the tool name for appName.
          TooltipArea(
              tooltip = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to about.toolName)
          ) {
            ShowLogFileButton(enabled = false, onClick = onShowLogFiles)
          }
        }
      },
      actionLink = about.whatsNewInTool?.let {
        {
          // Built only when whatsNewInTool is non-null; otherwise actionLink is null.
          WhatsNewInToolLink(
              whatsNewInToolViewState = it,
              uiSource = FusEnums.UISource.TOOL_SETTINGS,
              false
          )
        }
      }
  )

  // Re-check whether log files exist whenever the shown tool changes
  LaunchedEffect(about) {
    // A change to about cancels any running check, so a stale result is never written.
    logFileExists = onLogFileExistenceCheck()
  }
}

/**
 * Shared by both branches, which differ only in the enabled flag.
 */
@Composable
private fun ShowLogFileButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
  Button(
      text = LocalI18n.current.tr("Show log files"),
      onClick = onClick,
      enabled = enabled
  )
}
