/*
 * Shows a modal Material AlertDialog whose button row, optional title, body and optional footer
 * follow the app's own palette and spacing. Each button, the Enter and Escape keys and the
 * dialog's own dismiss request all lead to caller callbacks. Every callback receives an
 * EventGenerator saying whether the mouse or the keyboard triggered it. DialogShape,
 * DialogCornerRadius and dialogSkrimColor give the dialog's outline, its shadow outline and the
 * default colour drawn behind it.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.AlertDialog
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.crystal.decorations.keyboardActions
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The dialog is full window width and shows its buttons from left to right: primary first, then
 * middle, then dismiss. The dismiss button, Escape and the dialog's dismiss request all call
 * onDismissAction.
 */
@Composable
fun Dialog(
  primaryButton: String,
  onPrimaryAction: (EventGenerator) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  danger: Boolean = false,
  backgroundColor: Color = CrystalPalette.General.popupBackground.current,
  contentColor: Color = CrystalPalette.General.primaryText.current,
  skrimColor: Color = dialogSkrimColor.current,
  title: String? = null,
  dismissButton: String? = null,
  onDismissAction: ((EventGenerator) -> Unit)? = {},
  middleButton: String? = null,
  onMiddleAction: ((EventGenerator) -> Unit)? = {},
  titleContent: (@Composable () -> Unit)? = null,
  footerContent: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  // Callbacks are read through State so the lambdas already handed to AlertDialog and
  // keyboardActions always call the latest onPrimaryAction without being recreated. A null
  // action does nothing.
  val currentOnPrimaryAction = rememberUpdatedState(onPrimaryAction)
  // Only the Enter handler reads this. The Enter lambda is kept across recompositions, so it
  // checks the latest enabled value before calling the primary action. While disabled, Enter does
  // nothing.
  val currentEnabled = rememberUpdatedState(enabled)
  // The dialog's dismiss request comes from outside the keyboard handler, so it is reported as
  // EventGenerator.Mouse. Escape reports the same action as Keyboard.
  val currentOnDismissAction = rememberUpdatedState(onDismissAction ?: {})
  val currentOnMiddleAction = rememberUpdatedState(onMiddleAction ?: {})
  // The dialog takes its width from the window descriptor, so it always spans the window's full
  // width.
  val windowsSize = LocalWindowDescriptor.current.size

  AlertDialog(
    onDismissRequest = { currentOnDismissAction.value(EventGenerator.Mouse) },
    buttons = {
      Column(
        modifier = Modifier
          .padding(start = 3.unit, end = 3.unit, bottom = 3.unit),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
          Row(
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.Top
          ) {
              // The primary button gets enabled directly, so a disabled dialog greys it out.
              // danger changes only this button's style.
              Button(
                  primaryButton,
                  Modifier.testTag(DialogTestTags.primaryButton),
                  enabled,
                  primary = true,
                  danger = danger,
                  onClick = { currentOnPrimaryAction.value(EventGenerator.Mouse) }
              )
              // The middle button stands between the primary and the dismiss buttons.
              if (middleButton != null) {
                  // Each optional button is preceded by a gap of one unit. The gaps therefore
                  // appear only between buttons that are actually shown.
                  Spacer(modifier = Modifier.width(1.unit))
                  Button(
                      middleButton,
                      onClick = { currentOnMiddleAction.value(EventGenerator.Mouse) }
                  )
              }
              if (dismissButton != null) {
                  Spacer(modifier = Modifier.width(1.unit))
                  // This is tagged as the secondary button for tests. It shares its callback with
                  // Escape and with the dialog's dismiss request.
                  Button(
                      dismissButton,
                      Modifier.testTag(DialogTestTags.secondaryButton),
                      onClick = { currentOnDismissAction.value(EventGenerator.Mouse) }
                  )
              }
          }
          if (footerContent != null) {
              // The footer sits 2.5 units below the button row and is left out entirely when
              // footerContent is null.
              Spacer(modifier = Modifier.height(2.5.unit))

              Row(
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.Top
              ) {
                  // Text in the footer defaults to body2 unless the caller styles it. This makes
                  // it smaller than the dialog body.
                  CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                      footerContent()
                  }
              }
          }
      }
    },
    modifier = modifier.keyboardActions(
        onEnter = { if (currentEnabled.value) currentOnPrimaryAction.value(EventGenerator.Keyboard) },
        onEscape = { currentOnDismissAction.value(EventGenerator.Keyboard) }
    )
        .width(windowsSize.width)
        .shadow(elevation = 1.25.unit, shape = DialogShape()),
    // A title drawn by the caller takes the place of the plain title text.
    title = titleContent ?: title?.let {
      {
        // The plain title always uses the palette's primary text colour in bold, whatever
        // contentColor the caller passed.
        Text(
          it,
          color = CrystalPalette.General.primaryText.current,
          fontWeight = FontWeight.Bold,
        )
      }
    },
    text = {
      CompositionLocalProvider(LocalContentAlpha provides 1f) {
        // Material's AlertDialog dims its text slot with a lower content alpha. Providing 1f here
        // draws the body at full contentColor opacity.
        content()
      }
    },
    shape = DialogShape(),
    backgroundColor = backgroundColor,
    contentColor = contentColor,
    properties = DialogProperties(scrimColor = skrimColor)
  )
}

/**
 * Keeps the theme's medium shape but replaces all four corners with DialogCornerRadius. Dialog
 * calls this for both its surface and its shadow, so the two outlines match.
 */
@Suppress("FunctionNaming")
@Composable
fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(CornerSize(DialogCornerRadius))

/** The corner radius of a dialog's shape. */
val DialogCornerRadius: Dp = 1.25.unit

/** The colour laid over the window behind a dialog; none unless a theme provides one. */
val dialogSkrimColor = staticCompositionLocalOf { Color.Transparent }
