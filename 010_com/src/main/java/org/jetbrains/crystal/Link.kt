/*
 * Renders a clickable text link that can run a callback and open a URL, optionally with a leading
 * icon and a trailing external-link icon. Hover and focus are held in remembered flags. Those
 * flags are set through modifiers only when the link is enabled and has a hover color, and they
 * are read when choosing the content color. The chosen color and alpha are published through
 * composition locals, so the icons and text below inherit them.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink

@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    leadingIconSize: Dp? = null,
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = false,
    externalLinkIconDescription: String? = null,
    color: Color = MaterialTheme.colors.secondary,
    hoverColor: Color? = null,
) {
    val uriHandler = LocalUriHandler.current
    // Passed to clickable together with a null indication, so no press ripple is drawn.
    val interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
    // These flags survive recomposition and only change when the tracking modifiers below are
    // attached; otherwise they stay false.
    val isHovered = remember { mutableStateOf(false) }
    val isFocused = remember { mutableStateOf(false) }

    val newModifier = modifier
        .cursor(cursor = PointerIcon.Hand, enabled)
        .run {
            // Tracking is attached only when a hover color could be shown, so the modifier chain
            // is left as it is in every other case.
            if (enabled && hoverColor != null) {
                hoverable(
                    onEnter = remember(isHovered) { { isHovered.value = true } },
                    onLeave = remember(isHovered) { { isHovered.value = false } }
                ).onFocusChanged(remember(isFocused) { { isFocused.value = it.isFocused } })
            } else this
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button
        ) {
            // When both are given, one click does both: the callback runs first, then the URL is
            // opened.
            onClick?.invoke()
            url?.let { uriHandler.openUri(it) }
        }

    Row(modifier = newModifier, verticalAlignment = Alignment.CenterVertically) {
        val textColor = if (enabled) {
            // Keyboard focus counts the same as pointer hover, so either one switches to the hover
            // color.
            if (hoverColor != null && (isHovered.value || isFocused.value)) hoverColor else color
        } else MaterialTheme.colors.onSurface

        // When enabled, the alpha comes from the chosen color itself: a color with alpha 0.5 gives
        // a content alpha of 0.5.
        val contentAlpha = if (enabled) textColor.alpha else ContentAlpha.disabled

        CompositionLocalProvider(
            LocalContentColor provides textColor,
            LocalContentAlpha provides contentAlpha
        ) {
            leadingIcon?.let {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = leadingIconModifier
                        .size(leadingIconSize ?: LocalTextStyle.current.fontSize.value.dp)
                )
                Spacer(modifier = Modifier.width(1.unit))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text)
                if (external) {
                    Spacer(modifier = Modifier.width(0.25.unit))
                    ExternalLinkIcon(externalLinkIconDescription)
                }
            }
        }
    }
}

/**
 * Draws the external-link icon at the current text style's font size value in dp, shifted down by
 * 1.dp of top padding. The description becomes the content description, so null leaves the icon
 * undescribed for accessibility.
 */
@Composable
internal fun ExternalLinkIcon(description: String?, modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icon.ExternalLink,
        contentDescription = description,
        modifier = modifier
            .padding(top = 1.dp)
            .size(LocalTextStyle.current.fontSize.value.dp)
    )
}
