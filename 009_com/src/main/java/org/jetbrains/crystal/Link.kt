/*
 * Renders a clickable text link with an optional leading icon and an optional trailing
 * external-link icon, colored by its enabled, hover and focus state. Link builds one modifier
 * chain (hand cursor, optional hover and focus tracking, click handling), derives a tint and alpha
 * from that state, and provides both as content color and alpha to everything inside its Row. A
 * click runs onClick and then opens url through the platform URI handler. ExternalLinkIcon sizes
 * its glyph to the current text font size.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink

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
    hoverColor: Color? = null
) {
    val uriHandler = LocalUriHandler.current
    val interactionSource = remember { MutableInteractionSource() }

    // These flags change only when hoverColor is set and the link is enabled, because otherwise
    // the tracking modifiers below are never attached.
    var isHovered by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }

    val modifiersWithAdditional = modifier
        .cursor(PointerIcon.Hand, enabled)
        .run {
            // Skipping tracking here is safe for the tint, which ignores hover and focus when
            // hoverColor is null or the link is disabled.
            if (hoverColor == null || !enabled) {
                return@run this
            }

            hoverable(
                onEnter = { isHovered = true },
                onExit = { isHovered = false }
            ).onFocusChanged {
                isFocused = it.isFocused
            }
        }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
        ) {
            // A click can do both actions, onClick first, then the URL; with both null the click
            // does nothing yet still reports the Button role.
            onClick?.invoke()

            url?.let {
                uriHandler.openUri(it)
            }
        }

    val tint = if (enabled) {
        if (hoverColor == null) {
            color
        } else {
            // Either flag alone selects hoverColor, so keyboard focus without a pointer also
            // highlights the link.
            if (isHovered || isFocused) {
                hoverColor
            } else {
                color
            }
        }
    } else {
        // Disabled ignores color and hoverColor entirely and pairs onSurface with
        // ContentAlpha.disabled below.
        MaterialTheme.colors.onSurface
    }

    val contentAlpha = if (enabled) {
        // Taking the alpha from the tint keeps a translucent color translucent, e.g. a color with
        // alpha 0.6 yields content alpha 0.6.
        tint.alpha
    } else {
        ContentAlpha.disabled
    }

    Row(
        modifier = modifiersWithAdditional,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CompositionLocalProvider(
            LocalContentColor provides tint,
            LocalContentAlpha provides contentAlpha
        ) {
            if (leadingIcon != null) {
                Icon(
                    leadingIcon,
                    null,
                    leadingIconModifier.size(leadingIconSize ?: LocalTextStyle.current.fontSize.value.dp)
                )

                // The gap is added only together with the icon, so text without an icon starts
                // flush.
                Spacer(Modifier.width(1.unit))
            }


            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = text)

                if (external) {
                    Spacer(Modifier.width(0.25.unit))
                    // Placed inside the provider, this icon picks up the same tint and alpha as
                    // the text.
                    ExternalLinkIcon(externalLinkIconDescription)
                }
            }
        }
    }
}

@Composable
fun ExternalLinkIcon(
    description: String?,
    modifier: Modifier = Modifier
) {
    Icon(
        Icon.externalLink,
        description,
        modifier.padding(top = 1.dp).size(LocalTextStyle.current.fontSize.value.dp)
    )
}
