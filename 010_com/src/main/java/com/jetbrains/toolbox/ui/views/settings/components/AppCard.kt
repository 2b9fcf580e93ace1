/*
 * Renders the settings card for the Toolbox App itself: a title, the build number with its build
 * date as a tooltip, an app icon, a log-files button and, when an update with release notes is
 * available, a what's-new link. One hover flag, set and cleared by the card's hoverable modifier,
 * decides whether the copy-to-clipboard button fades in beside the build number. The caller
 * supplies the version data, the update state and the log-files callback.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding as DefaultCardContentPadding
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.datetime.toJavaInstant

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun AppCard(
  state: AppVersionState,
  updates: SelfUpdateViewState,
  contentPadding: PaddingValues? = DefaultCardContentPadding,
  onShowLogFilesClick: () -> Unit,
) {
  val i18n = LocalI18n.current
  // Hover flag kept across recompositions; it starts false, so the copy button stays hidden until
  // the pointer enters the card.
  val hoverState = remember { mutableStateOf(false) }
  // Remembered with the state object as key, so the hoverable modifier gets the same lambda
  // instances on each recomposition.
  val onEnter = remember(hoverState) {
    { hoverState.value = true }
  }
  val onExit = remember(hoverState) {
    { hoverState.value = false }
  }
  // Applied to the whole card, not only the top row, so hovering anywhere on the card reveals the
  // copy button.
  val hoverModifier = Modifier.hoverable(onEnter, onExit)
  Card(
    leftTopView = { BasicText("Toolbox App") },
    rightTopView = {
      Row(
        modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Converted in the system default time zone, so the same build instant shows a different
        // local time and zone name on machines in different zones.
        val date = DateTimeFormatter
          .ofPattern("MMM d, yyyy HH:mm:ss z")
          .format(
            state.buildDate
              .toJavaInstant()
              .atZone(ZoneId.systemDefault())
          )
        TooltipArea(date) {
          SecondaryText(state.buildNumber)
        }
        Spacer(Modifier.width(0.5.unit))
        // Visibility follows the hover flag, so leaving the card fades the button out again.
        FastFadeInOut(hoverState.value) {
          CopyToClipboardButton(state.buildTextToCopy, "Copy Toolbox App version to clipboard", iconTint = SECONDARY_TEXT_COLOR.current)
        }
      }
    },
    modifier = hoverModifier,
    contentPadding = contentPadding,
    bodyContent = {
      Image(painterResource("toolbox.svg"), i18n.tr("{{appName}} icon", "appName" to "Toolbox App"))
    },
    bodyRightBottomView = {
      Button(i18n.tr("Show log files"), click = onShowLogFilesClick)
    },
    footerContent = if (updates.updateAvailable && updates.whatsNew != null) {
      { WhatsNewInAppLink(updates) }
    } else {
      // No footer unless an update is available and it carries what's-new data; both must hold for
      // the link to appear.
      null
    }
  )
}
