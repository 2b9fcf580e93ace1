/*
 * Renders a card for one installed tool with its name, icon, version line, a log-files button and,
 * when present, a "what's new" footer link. Hovering the card sets isHovered, which fades in a
 * button that copies the tool name and version. The log button starts disabled and is enabled only
 * after onLogFileExistenceCheck returns true, which LaunchedEffect runs once per distinct about
 * value. ShowLogFileButton keeps its own copy of the enabled flag so it can disable itself while
 * onShowLogFiles is running.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.platform.ui.images.IdUiImage
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ToolCard(
  about: InstalledToolAboutViewState,
  contentPadding: PaddingValues? = PaddingValues(),
  onLogFileExistenceCheck: suspend () -> Boolean,
  onShowLogFiles: suspend () -> Unit,
) {
  // Starts false, so the button shows as disabled with its tooltip until the existence check
  // reports true.
  var enableShowLogButton by remember {
    mutableStateOf(false)
  }
  var isHovered by remember {
    mutableStateOf(false)
  }
  val i18n = LocalI18n.current
  val whatsNewInTool = about.whatsNewInTool
  val cardModifier = Modifier
    .hoverable(
      onEnter = {
        isHovered = true
      },
      onExit = {
        isHovered = false
      },
    )

  Card(
    headerContent = {
      Text(text = about.toolName)
    },
    subHeaderContent = {
      Row(
        modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // For versionName "1.2" and buildNumber "345" this gives "1.2 (345)", and the copied text
        // is prefixed with the tool name.
        val versionText = "${about.versionName} (${about.buildNumber})"
        Text(versionText)
        Spacer(Modifier.width(0.5.unit))
        // The copy button is shown only while the pointer is over the card, as tracked by
        // cardModifier.
        FastFadeInOut(isHovered) {
          CopyToClipboardButton(
            "${about.toolName} $versionText",
            "Copy ${about.toolName} version to clipboard",
            tint = CrystalPalette.General.secondaryText.current,
          )
        }
      }
    },
    modifier = cardModifier,
    contentPadding = contentPadding,
    icon = { size -> Image(about.icon?.let { IdUiImage(it, it) }, null, Modifier.size(size)) },
    rightSection = {
      if (enableShowLogButton) {
        ShowLogFileButton(true, onShowLogFiles)
      } else {
        // The tooltip wraps only the disabled button and explains why it cannot be used.
        TooltipArea(text = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to about.toolName)) {
          ShowLogFileButton(false, onShowLogFiles)
        }
      }
    },
    footerLinks = whatsNewInTool?.let { viewState ->
      { WhatsNewInToolLink(viewState, FusEnums.UISource.TOOL_SETTINGS) }
    }
  )

  // Keyed on about, so a new view state runs the check again, and the coroutine is cancelled when
  // the card leaves composition.
  LaunchedEffect(about) {
    enableShowLogButton = onLogFileExistenceCheck()
  }
}

@Composable
private fun ShowLogFileButton(
  enabled: Boolean,
  onClick: suspend () -> Unit,
) {
  val i18n = LocalI18n.current
  // Keyed on enabled, so a new value from the caller replaces any state left over from earlier
  // clicks.
  var isButtonEnabled by remember(enabled) {
    mutableStateOf(enabled)
  }
  val coroutineScope = rememberCoroutineScope()
  Button(
    text = i18n.tr("Show log files"),
    onClick = {
      coroutineScope.launch {
        // Keep the button disabled while the click handler is running
        isButtonEnabled = false
        // The finally block re-enables the button even if onClick throws or is cancelled.
        try {
          onClick()
        } finally {
          isButtonEnabled = true
        }
      }
    },
    enabled = isButtonEnabled,
  )
}
