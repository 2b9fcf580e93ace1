/*
 * Renders a settings card that identifies the running Toolbox App build and offers related
 * actions. The build number is shown with its build date as a tooltip, and a copy-to-clipboard
 * button fades in while the pointer is over the card. A local hover flag set by the card's
 * modifier drives that fade. Optional slots add a log-files button when a callback is supplied and
 * a "What's new" link when an update with release notes is pending.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.jdk8.toJavaInstant
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AppCard(
  state: AppVersionState,
  updates: SelfUpdateViewState,
  padding: PaddingValues = PaddingValues(),
  onShowLogFilesClick: (() -> Unit)? = null,
) {
  val i18n = LocalI18n.current
  // Remembered across recompositions and starts false, so the copy button stays hidden until the
  // first hover enter event.
  var hovered by remember { mutableStateOf(false) }
  // Appended to both the title and the build number, so EAP builds are marked in both places;
  // other builds get nothing appended.
  val eap = if (Build.isEAP()) " EAP" else ""
  // Passed to Card as its modifier, so the hover flag reflects pointer movement over whatever Card
  // applies it to.
  val modifier = Modifier.hoverable(
    onEnter = { hovered = true },
    onExit = { hovered = false },
  )

  Card(
    { Text("Toolbox App$eap") },
    {
      Row(
        modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Hovering the build number shows the build date as a tooltip
        TooltipArea(
          DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
            .format(state.buildDate.toJavaInstant().atZone(ZoneId.systemDefault()))
        ) {
          SecondaryText(
            state.buildNumber + eap
          )
        }
        HSpacer(0.5.unit)
        // The copy button is only visible while the card is hovered
        FastFadeInOut(hovered) {
          CopyToClipboardButton(
            state.buildTextToCopy,
            copyMessage = "Copy Toolbox App version to clipboard",
            iconColor = CrystalPalette.General.secondaryText.current,
          )
        }
      }
    },
    modifier,
    padding,
    {},
    onShowLogFilesClick?.let { onClick ->
      {
        Button(i18n.tr("Show log files"), onClick = onClick)
      }
    },
    if (updates.updateAvailable && updates.whatsNew != null) {
      {
        WhatsNewInAppLink(updates)
      }
    } else null
  )
}
