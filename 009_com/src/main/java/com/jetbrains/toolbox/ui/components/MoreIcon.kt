/*
 * Draws the "more" icon, wrapped in a tooltip when one is given, and provides an unbounded ripple
 * whose radius comes from the same size constant. The accessible text defaults to the tooltip and
 * is attached through semantics.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.More as more

val MORE_ICON_SIZE = 3.unit

@Composable
fun MoreIcon(tooltip: String?, accessibleContent: String? = tooltip) {
    // A null accessibleContent falls back to the bare Modifier, so no semantics text is set.
    val icon = accessibleContent?.let { accessibleContent ->
        Modifier.semantics {
            setText(AnnotatedString(accessibleContent))
        }
    } ?: Modifier
    // Without a tooltip the icon gets a null content description and no TooltipArea wrapper.
    if (tooltip == null) {
        Icon(Icon.more, null, 2.unit, MORE_ICON_SIZE, modifier = icon)
    } else {
        TooltipArea(tooltip) {
            Icon(Icon.more, tooltip, 2.unit, MORE_ICON_SIZE, modifier = icon)
        }
    }
}

/**
 * The radius is half of MORE_ICON_SIZE, so the unbounded ripple matches the icon's size.
 */
@Composable
fun MoreIconHoverIndication(): Indication = rememberRipple(bounded = false, radius = MORE_ICON_SIZE / 2)
