/*
 * Draws a small circular progress indicator, optionally followed by caller content in a row.
 * Loader sizes the indicator from the current text style and hands the progress value to
 * ProgressIndicator. With no progress that shows a spinning indicator; otherwise it shows a
 * determinate arc wrapped in ProgressTooltip, whose tooltip states the percentage. In both cases a
 * faint full-circle track in the same color is stacked in the same box.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalI18n

import name.kropp.kotlinx.gettext.trn

import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTooltipPlacement as defaultTooltipPlacement
import org.jetbrains.crystal.geometry.unit

@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // With a 14sp font the indicator size works out to 16 dp.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment
    ) {
        // Indicator is sized from the current font size value, interpreted as dp
        ProgressIndicator(
            modifier = Modifier.size((LocalTextStyle.current.fontSize.value + 2f).dp),
            progress = progress,
            tooltipPlacement = tooltipPlacement,
            strokeWidth = 0.2.unit
        )

        // The spacer is added only with content, so a bare loader has no trailing gap.
        if (content != null) {
            Spacer(Modifier.width(0.5.unit))
            content()
        }
    }
}

@Composable
fun ProgressTooltip(
    progress: Float,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    // Fractions are truncated, not rounded: 0.456 becomes 45 and 0.999 becomes 99.
    val progressInPercents = (progress * 100).toInt()
    // The count picks the singular or plural message form, and the same number fills the
    // placeholder.
    TooltipArea(
        tooltip = i18n.trn("1% complete", "{0,number,integer}% complete", progressInPercents.toLong(), progressInPercents),
        tooltipPlacement = tooltipPlacement,
        content = content,
    )
}

@Composable
private fun ProgressIndicator(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    color: Color = MaterialTheme.colors.primary,
    strokeWidth: Dp = 0.25.unit) {
    // The track reuses the indicator color at 24% opacity.
    val background = color.copy(alpha = 0.24f)
    val mod = Modifier.requiredSize(2.unit).then(modifier)
    Box {
        // A null progress means the amount is unknown, so the indicator spins and gets no tooltip.
        if (progress == null) {
            CircularProgressIndicator(modifier = mod, color = color, strokeWidth = strokeWidth)
        } else {
            ProgressTooltip(progress, tooltipPlacement) {
                CircularProgressIndicator(progress = progress, modifier = mod, color = color, strokeWidth = strokeWidth)
            }
        }
        // Drawn last in the Box, this full ring sits over the progress arc in both branches.
        CircularProgressIndicator(progress = 1.0f, modifier = mod, color = background, strokeWidth = strokeWidth)
    }

}
