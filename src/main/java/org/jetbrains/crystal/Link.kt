/*
 * Draws a text link that changes color, alpha and vertical offset according to its enabled flag
 * and the hover, press and focus state of one shared interaction source. A click first runs the
 * caller's handler and then opens the url, if one is given, through the platform URI handler. The
 * content color and alpha are provided to every child, so the optional leading icon, the text and
 * the trailing external-link marker all take the same animated tint.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * A link.
 *
 * @param text the text
 * @param url the url
 * @param enabled whether this link is enabled
 * @param leadingIcon the leading icon
 * @param leadingIconSize the leading icon's size
 * @param leadingIconModifier the modifier for [leadingIcon]
 * @param external whether this link is external
 * @param color the color, by default that of [LocalLinkStyle]
 * @param hoverColor the hover color, by default that of [LocalLinkStyle]
 * @param onClick the click handler
 */
@Composable
fun Link(
  text: String,
  modifier: Modifier = Modifier,
  url: String? = null,
  enabled: Boolean = true,
  leadingIcon: ImageVector? = null,
  leadingIconSize: Dp = Dp.Unspecified,
  leadingIconModifier: Modifier = Modifier,
  external: Boolean = !url.isNullOrEmpty(),
  color: Color = LocalLinkStyle.current.color.current,
  hoverColor: Color = LocalLinkStyle.current.hoveredColor.current,
  onClick: (() -> Unit)? = null,
) {
  // Read here during composition, because the click lambda runs later, outside composition, where
  // composition locals cannot be read.
  val uriHandler = LocalUriHandler.current

  // The remembered source is passed to clickable, which emits hover, press and focus events into
  // it, and the three collectors below turn those events into state.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()

  // Order matters: the disabled check comes first, so a disabled link that is hovered or focused
  // still gets the primary text color.
  val targetColor = when {
    enabled.not() -> CrystalPalette.General.primaryText.current
    isHovered || isPressed || isFocused -> hoverColor
    else -> color
  }
  // A disabled link snaps straight to its color instead of fading over 100 ms.
  val animationSpec = if (enabled) tween<Color>(durationMillis = 100) else snap()
  val color by animateColorAsState(targetColor, animationSpec)

  // Taken from the target color rather than the animated one, so alpha changes at once; a disabled
  // link is always drawn at half alpha.
  val alpha = if (enabled) targetColor.alpha else 0.5f

  val translateAnimationSpec = if (enabled) tween<Float>(durationMillis = 100) else snap()
  // A pressed link moves down by 1 dp; the float becomes dp in the offset below.
  val translateY by animateFloatAsState(if (isPressed) 1.0f else 0f, translateAnimationSpec)

  CompositionLocalProvider(
    LocalContentColor provides color,
    LocalContentAlpha provides alpha,
  ) {
    Row(
      modifier = modifier
        .cursor(PointerIcon.Hand, enabled = enabled)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          role = Role.Button,
          enabled = enabled,
          onClick = {
            onClick?.invoke()
            url?.let {
              // Runs after onClick, so both fire when both are set; with neither set, a click only
              // triggers the press offset.
              uriHandler.openUri(it)
            }
          },
        )
        .offset(y = translateY.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // An unspecified size falls back to the current font size
      val resolvedLeadingIconSize = leadingIconSize
        .takeUnless { it.value.isNaN() } ?: LocalTextStyle.current.fontSize.value.dp
      // The icon has no content description, so accessibility services treat it as decorative.
      if (leadingIcon != null) {
        androidx.compose.material.Icon(
          leadingIcon,
          null,
          leadingIconModifier.size(resolvedLeadingIconSize)
        )
        Spacer(Modifier.width(1.unit))
      }
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The text decoration comes from the link style, not from a parameter.
        Text(text, textDecoration = LocalLinkStyle.current.textDecoration)
        // By default this is true exactly when url is non-null and non-empty.
        if (external) {
          Spacer(Modifier.width(0.25.unit))
          ExternalLinkIcon()
        }
      }
    }
  }
}

/**
 * Its size is the current font size's numeric value taken as dp (a 14 sp style gives 14 dp), and
 * the 1 dp top padding moves it down slightly next to the text.
 */
@Composable
fun ExternalLinkIcon(
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
) {
  androidx.compose.material.Icon(
    Icon.ExternalLink,
    contentDescription = contentDescription,
    modifier = modifier.padding(top = 1.dp).size(LocalTextStyle.current.fontSize.value.dp),
  )
}
