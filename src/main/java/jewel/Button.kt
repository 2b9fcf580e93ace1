/*
 * Draws a text button as one of three Material variants: filled when primary is set, text-only
 * when text is set, and outlined otherwise, with primary winning if both flags are set. All
 * variants share the same modifier chain, interaction source and Text content. Danger changes only
 * the colors of the text and outlined variants, and only when no colors are passed.
 */
package jewel

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.components.decorations.hoverIndication
import compose.jewel.cursor
import org.jetbrains.crystal.geometry.unit

/**
 * Text button that renders as a filled, text-only or outlined Material button,
 * depending on [primary] and [text].
 */
@Composable
fun Button(
  textContent: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  shape: CornerBasedShape = MaterialTheme.shapes.small,
  minHeight: Dp = 3.unit,
  contentPadding: PaddingValues = ButtonPaddingValues,
  contentStyle: TextStyle = MaterialTheme.typography.body2,
  elevation: ButtonElevation? = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp, disabledElevation = 0.dp),
  enabled: Boolean = true,
  primary: Boolean = false,
  text: Boolean = false,
  danger: Boolean = false,
  colors: ButtonColors? = null
) {
  // One source feeds both hoverIndication and the Material button, so hovering emits press
  // interactions that the button draws as its pressed state.
  val interactionSource = remember { MutableInteractionSource() }
  // Hover feedback and the hand cursor are both dropped when the button is disabled; the minimum
  // height defaults to 3 units.
  val actualModifier = modifier
    .hoverIndication(interactionSource, enabled)
    .heightIn(min = minHeight)
    .cursor(PointerIcon.Hand, enabled)

  if (primary) {
    // The primary variant ignores danger: when no colors are passed it uses the default filled
    // button colors.
    androidx.compose.material.Button(
      onClick = onClick,
      modifier = actualModifier,
      enabled = enabled,
      interactionSource = interactionSource,
      elevation = elevation,
      shape = shape,
      colors = colors ?: ButtonDefaults.buttonColors(),
      contentPadding = contentPadding
    ) {
      Text(
        text = textContent,
        style = contentStyle,
      )
    }
  } else if (text) {
    androidx.compose.material.TextButton(
      onClick = onClick,
      modifier = actualModifier,
      enabled = enabled,
      interactionSource = interactionSource,
      elevation = elevation,
      shape = shape,
      colors = colors ?: if (danger) {
        // A danger text button takes onError as its content color.
        ButtonDefaults.textButtonColors(
          contentColor = MaterialTheme.colors.onError
        )
      } else ButtonDefaults.textButtonColors(),
      contentPadding = contentPadding
    ) {
      Text(
        text = textContent,
        style = contentStyle,
      )
    }
  } else {
    // Reached when neither primary nor text is set.
    androidx.compose.material.OutlinedButton(
      onClick = onClick,
      modifier = actualModifier,
      enabled = enabled,
      interactionSource = interactionSource,
      elevation = elevation,
      shape = shape,
      colors = colors ?: if (danger) {
        ButtonDefaults.outlinedButtonColors(
          contentColor = MaterialTheme.colors.onError
        )
      } else {
        // Without danger, the outlined content color is onSurface.
        ButtonDefaults.outlinedButtonColors(
          contentColor = MaterialTheme.colors.onSurface
        )
      },
      contentPadding = contentPadding
    ) {
      Text(
        text = textContent,
        style = contentStyle,
      )
    }
  }
}

/**
 * Zero vertical padding leaves the height to minHeight, while 2 units pad each side horizontally.
 */
val ButtonPaddingValues = run {
  val vertical = 0.unit
  val horizontal = 2.unit

  PaddingValues(horizontal = horizontal, vertical = vertical)
}
