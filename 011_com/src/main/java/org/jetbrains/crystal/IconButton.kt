/*
 * Draws an Icon that acts as a button. The caller's modifier gets click handling with button
 * semantics and a hand pointer while enabled. A disabled button ignores clicks and draws a dimmed
 * tint. The container size and the indication radius both follow isLarge unless the caller passes
 * them.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit

/**
 * The defaults for size and indication read isLarge, so setting isLarge alone switches both. The
 * tint defaults to the current content colour at the current content alpha.
 */
@Composable
fun IconButton(
  imageVector: ImageVector,
  modifier: Modifier = Modifier,
  imageModifier: Modifier = Modifier,
  enabled: Boolean = true,
  isLarge: Boolean = false,
  size: Dp = if (isLarge) LargeIconContainerSize else DefaultIconContainerSize,
  imageSize: Dp = DefaultIconSize,
  contentDescription: String? = null,
  indication: Indication? = rememberItemIndication(if (isLarge) 1.unit else 0.5.unit),
  tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
  onClick: () -> Unit
) {
  // It is remembered so the same interaction source lasts across recompositions and press and
  // hover state stay continuous.
  val interactionSource = remember { MutableInteractionSource() }
  // When disabled, the tint's alpha is set to exactly 0.5 rather than scaled. For example, a tint
  // with alpha 0.74 is drawn at 0.5.
  Icon(
    imageVector,
    modifier
      .clickable(interactionSource, indication, enabled, role = Role.Button, onClick = onClick)
      .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default),
    imageModifier,
    size,
    imageSize,
    contentDescription,
    if (enabled) tint else tint.copy(alpha = 0.5f)
  )
}
