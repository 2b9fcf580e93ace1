/*
 * Draws a column header row with three parts: a fixed-width leading slot, the title stretched over
 * the remaining width, and optional trailing content that fades in and out. The leading slot holds
 * an animated expand/collapse arrow only when the header is clickable. The String overload wraps
 * the title in a Text and forwards to the slot-based overload. That overload passes the title
 * color, alpha and text style to its content through composition locals, and attaches
 * accessibility text, click handling and a hand cursor to the outer row.
 */
package org.jetbrains.crystal.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.max
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand as expand

/**
 * Horizontal 3.unit and vertical 1.unit; the left value sets the width of the leading icon slot
 * rather than padding the row.
 */
val DefaultColumnHeaderPadding = PaddingValues(3.unit, 1.unit)

@Composable
fun ColumnHeader(
    title: String,
    accessibleContent: String = title,
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null,
) {
    // Arguments are passed by position, so their order must follow the slot-based overload's
    // parameter list.
    ColumnHeader(
        accessibleContent,
        modifier,
        titleColor,
        titleStyle,
        clickable,
        expanded,
        paddingValues,
        onClick,
        customContent
    ) { Text(text = title) }
}

@Composable
fun ColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null,
    titleContent: @Composable () -> Unit,
) {
    // Content alpha is taken from titleColor's own alpha, so the title and icon keep the
    // transparency given by the color.
    CompositionLocalProvider(
        LocalContentColor provides titleColor,
        LocalContentAlpha provides titleColor.alpha,
        LocalTextStyle provides titleStyle
    ) {
        // Screen readers get accessibleContent, which may differ from the visible title.
        val sem =
            modifier.semantics(mergeDescendants = false) { text = AnnotatedString(accessibleContent) }
        // The clickable modifier is always attached but only enabled when clickable is true, so a
        // plain header takes no clicks.
        val cl = sem.clickable(
            enabled = clickable,
            onClickLabel = null,
            role = Role.Button,
            onClick = onClick
        )
        val cur = cl.cursor(PointerIcon.Hand, clickable)
        // Start padding is zero because the left padding is spent on the leading slot width
        // instead. With default padding the slot is 3.unit wide, with a left padding of 5.unit it
        // is 5.unit, and with 0 it stays 3.unit.
        Row(
            modifier = cur.padding(
                0.unit,
                paddingValues.calculateTopPadding(),
                paddingValues.calculateRightPadding(LocalLayoutDirection.current),
                paddingValues.calculateBottomPadding()
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left padding becomes this slot's width, never less than 3.unit. The slot is
            // kept even when no icon is drawn, so clickable and plain headers line their titles up
            // at the same place.
            Row(
                modifier = Modifier.width(max(3.unit, paddingValues.calculateLeftPadding(LocalLayoutDirection.current))),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                if (clickable) {
                    ExpandCollapseIcon(expanded)
                }
            }
            // Weight with fill makes the title take all leftover width, which pushes customContent
            // to the far end.
            Row(
                modifier = Modifier.weight(1f, true),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                titleContent()
            }
            // Visibility follows whether customContent is non-null.
            customContent.let {
                FastFadeInOut(it != null) {
                    it?.invoke()
                }
            }
        }
    }
}

@Composable
private fun ExpandCollapseIcon(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String? = if (expanded) "Expanded" else "Collapsed",
) {
    // The start angle comes from expanded at first composition, so the first render shows no
    // animation: 90 degrees when expanded, 0 when collapsed.
    val angle = remember { Animatable(if (expanded) 90F else 0F) }

    // Each change of expanded restarts this effect, which cancels any running animation and turns
    // from the current angle to the new target.
    LaunchedEffect(expanded) {
        angle.animateTo(if (expanded) 90F else 0F)
    }

    // At 1.5.unit the icon fits inside the slot of at least 3.unit, where the parent row centres
    // it horizontally.
    Icon(
        Icon.expand,
        contentDescription = contentDescription,
        modifier = modifier
            .rotate(angle.value)
            .size(1.5.unit),
        tint = SECONDARY_TEXT_COLOR.current
    )
}
