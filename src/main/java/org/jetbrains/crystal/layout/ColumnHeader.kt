/*
 * Draws a column header row holding a title, an expand arrow when the header is clickable, and
 * optional extra content, with an accessible text label and optional click handling. The String
 * overload wraps the title in a Text and passes every other argument to the slot overload. The
 * slot overload provides the color and text style, builds the modifier chain, and lays out the
 * children in a fixed order. The arrow's angle is kept in a remembered Animatable and animates
 * each time expanded changes.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * The start inset is small and the end inset is larger, while top and bottom are equal.
 */
val DefaultColumnHeaderPadding = PaddingValues(
    start = 0.5.unit,
    top = 1.unit,
    end = 3.unit,
    bottom = 1.unit
)

@Composable
fun ColumnHeader(
    title: String,
    accessibleContent: String = title,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null
) {
    ColumnHeader(
        accessibleContent = accessibleContent,
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues,
        onClick = onClick,
        customContent = customContent
    ) {
        // This Text gets its color and style from the values the slot overload provides, not from
        // its own arguments.
        Text(title)
    }
}

@Composable
fun ColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null,
    titleContent: @Composable () -> Unit
) {
    // Providing color and style here lets both titleContent and customContent inherit them.
    WithContentColor(titleColor, LocalTextStyle provides titleStyle) {
        // Padding is last in the chain, so the click area and hand cursor also cover the padded
        // edges. When clickable is false, both the click and the cursor change are turned off.
        HorizontalZebra(
            0.5.unit,
            modifier
                .semantics(mergeDescendants = false) {
                    // Screen readers read accessibleContent even when titleContent is not plain
                    // text, and child semantics stay separate.
                    text = AnnotatedString(accessibleContent)
                }
                .clickable(
                    enabled = clickable,
                    role = Role.Button,
                    onClick = onClick
                )
                .cursor(PointerIcon.Hand, clickable)
                .padding(paddingValues),
            Alignment.CenterVertically
        ) {
            titleContent()
            // Clickable headers show an arrow reflecting the expanded state
            if (clickable) {
                // The arrow sits between the title and any custom content.
                ExpandCollapseIcon(expanded)
            }
            customContent?.invoke()
        }
    }
}

@Composable
private fun ExpandCollapseIcon(
    expanded: Boolean,
    modifier: Modifier = Modifier
) {
    // The start angle comes from expanded, so a freshly shown arrow is already at 90 (expanded) or
    // 0 (collapsed) without animating.
    val rotation = remember { Animatable(if (expanded) 90f else 0f) }
    // The icon has no description of its own, because the header's text is the label.
    Icon(
        imageVector = Icon.expand,
        contentDescription = null,
        modifier = modifier.rotate(rotation.value).size(1.5.unit),
        tint = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    )
    // This effect is keyed on expanded, so a change cancels any running animation and restarts
    // from the current angle. For example, collapsing halfway through an expansion starts from
    // that midway angle.
    LaunchedEffect(expanded) { rotation.animateTo(if (expanded) 90f else 0f) }
}
