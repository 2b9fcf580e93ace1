/*
 * Renders a password prompt dialog and reports the user's choice through an optional callback as
 * an Answer carrying the trimmed password, a Cancel or a Skip. A null callback makes the dialog
 * read-only: the handlers do nothing and the primary button stays disabled. A non-null error turns
 * the border red, flags the input and expands a message row below it. A cached copy of the text
 * keeps that row filled while it shrinks away.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.DialogColors
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.DialogCornerRadius
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import kotlin.text.trim

/**
 * Title, body and the three button labels are shown as given, and inputRequest decides whether the
 * dialog accepts input at all.
 */
@Composable
fun AuthenticationDialog(
  title: String,
  body: String,
  primaryButton: String,
  middleButton: String,
  dismissButton: String,
  modifier: Modifier = Modifier,
  error: String? = null,
  inputRequest: ((AuthenticationDialogResult) -> Unit)? = null
) {
  val isEnabled = inputRequest != null
  val borderColor by animateColorAsState(if (error == null) DialogColors.border else CrystalPalette.Statuses.red.current, animationSpec = fastTween())
  // Keyed on title and body, so the field starts empty again whenever a different prompt is shown,
  // but keeps its text across error updates for the same prompt.
  var password by remember(title, body) { mutableStateOf(TextFieldValue("")) }
  // Keeps the last error text so it stays visible while the error fades out
  var errorCache by remember { mutableStateOf(error ?: "") }
  // This runs during composition because swapping one error for another leaves the row visible, so
  // no animation end fires to pick up the new text.
  if (error != null && error != errorCache) errorCache = error

  // Only the dialog without a callback gets the animated border.
  val dialogModifier = if (isEnabled) modifier else modifier.animatedBorder(DialogCornerRadius)

  // With a null callback these handlers return null and nothing is sent. Trimming means an input
  // of "  abc " is sent as "abc".
  fun onAnswer() = inputRequest?.invoke(AuthenticationDialogResult.Answer(password.text.trim()))
  fun onCancel() = inputRequest?.invoke(AuthenticationDialogResult.Cancel)
  fun onSkip() = inputRequest?.invoke(AuthenticationDialogResult.Skip)

  // The primary button needs both a callback and a non-empty field, and the dismiss and middle
  // buttons map to Cancel and Skip.
  Dialog(
    modifier = dialogModifier,
    primaryButton = primaryButton,
    onPrimaryAction = { onAnswer() },
    enabled = isEnabled && password.text.isNotEmpty(),
    dismissButton = dismissButton,
    onDismissAction = { onCancel() },
    middleButton = middleButton,
    onMiddleAction = { onSkip() },
    borderColor = borderColor
  ) {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
      Text(title)
      Spacer(Modifier.height(3.unit))
      SecondaryText(body)
      Spacer(Modifier.height(0.75.unit))

      // isError follows the live error, not errorCache, so the field drops its error state as soon
      // as the error is cleared, even while the message is still fading.
      PasswordInput(
        value = password,
        modifier = Modifier.testTag(AuthDialogTestTags.passwordInput),
        Color.Transparent,
        onValueChange = { password = it },
        isError = error != null
      )

      // errorCache takes each new error as it arrives and is cleared only after it
      // hides with no error pending, so the message survives the shrink animation.
      FastFadeInOut(
        visible = error != null,
        enterTransition = fastVerticalExpandTransition,
        exitTransition = fastVerticalShrinkTransition,
        onAnimationEnd = {
          if (it && error != null) errorCache = error
          if (!it && error == null) errorCache = ""
        }
      ) {
        Column {
          Row(Modifier.fillMaxWidth().align(Alignment.Start), Arrangement.Start, Alignment.CenterVertically) {
            // This reads errorCache rather than error, because error is already null during the
            // exit animation.
            Text(errorCache, overflow = TextOverflow.Visible)
          }
        }

      }
    }
  }
}
