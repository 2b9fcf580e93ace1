/*
 * Renders troubleshooting guidance for a dev environment: numbered steps, an optional
 * connection-information code block, and a report section with a log link and a copyable OS and
 * version line. All inputs arrive through the constructor, so the class holds no state of its own.
 * Its one side effect is setting showDialog to true when the step 2 link is clicked, and whoever
 * observes that state shows the dialog. Content runs in the caller's ColumnScope, so the two inner
 * columns and the code block stack in the caller's column.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel

import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle

internal class GatewayTroubleshootingColumnContent(
  private val environmentViewModel: DevEnvironmentViewModel,
  private val i18n: I18n,
  private val isDeployable: DevEnvironmentFeature.Deployable?,
  private val showDialog: MutableState<Boolean>,
  private val uriHandler: UriHandler,
  private val logDirectoryLinkStyle: LinkStyle,
  private val osIntegrationManager: OSIntegrationManager,
  private val osAndVersion: String
) {
  @Composable
  fun ColumnScope.Content() {
    Column {
      Text(i18n.tr("To troubleshoot, try the following steps:"))

      Text(i18n.tr("1. Check your internet connection"))

      // Step 2 appears only when the environment carries the Deployable feature; otherwise the
      // list stops at step 1.
      if (isDeployable != null) {
        // The lambda is remembered without keys, so each recomposition reuses one click handler.
        val onClick = remember { { _: String -> showDialog.value = true } }
        TaggedText(
          i18n.tr("2. Try to manually [link]change[/link] deploy target operating system"),
          onClick = onClick
        )
      }
    }

    // The match uses the key's raw value. If additionalInformation is null or has no such entry,
    // the code block is skipped.
    val connectionString = environmentViewModel.additionalInformation?.entries?.find { it.key.rawValue == "Connection string" }?.value
    if (connectionString != null) {
      CodeBlock(connectionString, "Connection information")
    }

    Column {
      // Keying on uriHandler rebuilds the lambda when a different handler is passed in.
      val openReportIssue = remember(uriHandler) { { _: String -> uriHandler.openUri(REPORT_ISSUE_URL) } }
      TaggedText(
        i18n.tr("If the problem persists, please report it in [link]YouTrack[/link]. Please attach the following:"),
        onClick = openReportIssue
      )

      // Only the log link content gets logDirectoryLinkStyle; links elsewhere keep the surrounding
      // style.
      CompositionLocalProvider(LocalLinkStyle provides logDirectoryLinkStyle) {
        GatewayTroubleshootingLinkContent(i18n, osIntegrationManager)
      }

      Row(
        Modifier.width(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        // weight with fill = false lets long text wrap without pushing the copy button out of the
        // row.
        Text(i18n.tr("• OS and version: ") + osAndVersion, modifier = Modifier.weight(1f, fill = false))
        CopyToClipboardButton(osAndVersion, "Copy Toolbox App version and OS to clipboard")
      }
    }
  }
}
