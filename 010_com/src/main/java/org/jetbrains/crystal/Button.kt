/*
 * Wraps Material Compose buttons in two composables that share defaults: a minimum height and
 * padding on the unit scale, and zero elevation in every state. Button picks one of three Material
 * variants from its primary, text and danger flags. Each branch applies the same height floor and
 * hover cursor, then passes the caller's shape, padding and colors through. ButtonWithContent
 * renders a filled Material button with outlined-style border and colors, so custom row content
 * matches Button's outlined branch.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material.Button as MaterialButton
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton as MaterialOutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton as MaterialTextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

/**
 * Default padding for both functions: 2 units on each side horizontally and none vertically, so
 * the vertical size comes from minHeight and the content.
 */
private val ButtonPaddingValues = PaddingValues(horizontal = 2.unit, vertical = 0.unit)

@Suppress("Destructure")
@Composable
fun Button(
    textContent: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CornerBasedShape = MaterialTheme.shapes.small,
    minHeight: Dp = 3.unit,
    contentPadding: PaddingValues = ButtonPaddingValues,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    elevation: ButtonElevation? = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
    enabled: Boolean = true,
    primary: Boolean = false,
    text: Boolean = false,
    danger: Boolean = false,
    colors: ButtonColors? = null
) {
    // Primary wins only without danger. For example, primary=true with danger=true and text=false
    // falls through to the outlined branch, and text=true with primary=true still takes this
    // branch.
    if (primary && !danger) {
        // The hand cursor is shown only while enabled, so a disabled button keeps the default
        // pointer.
        val cursorModifier = modifier
            .heightIn(min = minHeight)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        // A non-null colors argument replaces the defaults outright in every branch, so danger
        // tinting is lost when the caller supplies colors.
        val buttonColors = colors ?: ButtonDefaults.buttonColors()
        MaterialButton(
            onClick = onClick,
            modifier = cursorModifier,
            enabled = enabled,
            elevation = elevation,
            shape = shape,
            contentPadding = contentPadding,
            colors = buttonColors,
            content = { Text(
                text = textContent,
                style = contentStyle
            ) }
        )
    } else if (text) {
        val cursorModifier = modifier
            .heightIn(min = minHeight)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        // Danger changes only the content color, to the theme's onError; the rest of the
        // text-button colors stay at their defaults.
        val buttonColors = colors ?: if (danger) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.onError) else ButtonDefaults.textButtonColors()
        MaterialTextButton(
            onClick = onClick,
            modifier = cursorModifier,
            enabled = enabled,
            elevation = elevation,
            shape = shape,
            contentPadding = contentPadding,
            colors = buttonColors,
            content = { Text(
                text = textContent,
                style = contentStyle
            ) }
        )
    } else {
        val cursorModifier = modifier
            .heightIn(min = minHeight)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        // The border color depends only on theme lightness, not on enabled or danger, and no
        // parameter can override it.
        val border = BorderStroke(1.dp, if (MaterialTheme.colors.isLight) Color(0xFFB8D1E5) else Color(0xFF585D5E))
        // Non-danger outlined buttons use onSurface for content instead of the outlined default.
        val buttonColors = colors ?: if (danger) ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.onError) else ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.onSurface)
        MaterialOutlinedButton(
            onClick = onClick,
            modifier = cursorModifier,
            enabled = enabled,
            border = border,
            elevation = elevation,
            shape = shape,
            contentPadding = contentPadding,
            colors = buttonColors,
            content = { Text(
                text = textContent,
                style = contentStyle
            ) }
        )
    }
}

@Composable
fun ButtonWithContent(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CornerBasedShape = MaterialTheme.shapes.small,
    minHeight: Dp = 3.unit,
    contentPadding: PaddingValues = ButtonPaddingValues,
    elevation: ButtonElevation? = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
    enabled: Boolean = true,
    colors: ButtonColors? = null,
    content: @Composable RowScope.() -> Unit
) {
    // The cursor is set through the decorations cursor helper with the enabled flag, rather than
    // pointerHoverIcon as Button does. When colors is null, outlined colors are applied to a
    // filled button, and the border matches Button's outlined branch.
    MaterialButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = minHeight)
            .cursor(PointerIcon.Hand, enabled),
        enabled = enabled,
        elevation = elevation,
        shape = shape,
        contentPadding = contentPadding,
        colors = colors ?: ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.onSurface),
        border = BorderStroke(1.dp, if (MaterialTheme.colors.isLight) Color(0xFFB8D1E5) else Color(0xFF585D5E)),
        content = content
    )
}
