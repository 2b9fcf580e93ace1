/*
 * Draws a compact switch on a Compose canvas: a pill-shaped track and a round thumb whose center
 * animates between two spots as checked changes. The caller owns the state; the control only
 * reports requested values through onCheckedChange.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwitchColors
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.cursor

/**
 * The drawing below is derived from these sizes; with 16dp height and a 12dp thumb, the thumb sits
 * 2dp inside the track edges.
 */
private val ToggleWidth = 24.dp
private val ToggleHeight = 16.dp
private val ThumbDiameter = 12.dp

@Composable
fun Toggle(
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    colors: SwitchColors = SwitchDefaults.colors(
        MaterialTheme.colors.surface,
        MaterialTheme.colors.primary,
        1f,
        MaterialTheme.colors.surface,
        Color(0xFFB8D1E5),
        1f
    ),
    enabled: Boolean = true
) {
    // Delegated state reads, so a change in the color resolved for enabled and checked redraws the
    // canvas.
    val trackColor by colors.trackColor(enabled, checked)
    val thumbColor by colors.thumbColor(enabled, checked)
    // Thumb center slides between the two ends of the track
    val thumbPosition by animateDpAsState(if (checked) ToggleHeight else ToggleWidth - ToggleHeight)

    // Fixed at 24 by 16 dp whatever the parent's constraints. Taps send the inverse of checked,
    // toggleable exposes it as a switch, and the hand cursor appears only while enabled.
    Canvas(
        modifier
            .requiredSize(ToggleWidth, ToggleHeight)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled
            ) { onCheckedChange(!checked) }
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .cursor(
                PointerIcon.Hand, enabled
            )
    ) {
        // A round-capped stroke as thick as the canvas is tall forms the pill: endpoints at 16dp
        // and 8dp plus 8dp caps span 0 to 24dp.
        val strokeWidth = ToggleHeight.toPx()
        drawLine(
            trackColor,
            start = Offset(strokeWidth, center.y),
            end = Offset(ToggleWidth.toPx() - strokeWidth, center.y),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        // A 6dp radius centered at 8dp or 16dp leaves 2dp between thumb and track edge at either
        // end.
        drawCircle(
            thumbColor,
            ThumbDiameter.toPx() / 2,
            Offset(thumbPosition.toPx(), center.y)
        )
    }
}
