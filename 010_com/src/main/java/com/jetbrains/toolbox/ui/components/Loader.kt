/*
 * Draws a small circular progress indicator, optionally followed by caller content in a row.
 * Loader sizes the indicator from the current text style and passes everything to
 * ProgressIndicator. ProgressIndicator shows a spinning ring when progress is null. Otherwise it
 * shows an arc wrapped in ProgressTooltip, which labels it with a localized percentage. A faint
 * full ring is always drawn as well.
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
import org.jetbrains.crystal.DefaultTooltipPlacement as defaultTooltipPlacement
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    color: Color = MaterialTheme.colors.primary,
    content: (@Composable RowScope.() -> Unit)? = null
) {
    Row(
        modifier = modifier,
        verticalAlignment = verticalAlignment,
        horizontalArrangement = Arrangement.Start
    ) {
        // Indicator size follows the current text size
        val fontSize = LocalTextStyle.current.fontSize.value + 2

        ProgressIndicator(
            Modifier.size(fontSize.dp),
            progress,
            tooltipPlacement,
            color,
            0.2.unit
        )
        // The spacer is added only when there is content, so a bare indicator gets no trailing
        // gap.
        if (content != null) {
            Spacer(Modifier.width(0.5.unit))
            content()
        }
    }
}

@Composable
fun ProgressTooltip(progress: Float, status: String? = null, tooltipPlacement:
TooltipPlacement = defaultTooltipPlacement, content: @Composable () -> Unit) {
    val i18n = LocalI18n.current
    // toInt truncates, so 0.456 becomes 45 rather than 46.
    val progressInPercents = (progress * 100).toInt()
    // The plural form is chosen by the same count it shows, so 1 gives "1% complete" and 45 gives
    // "45% complete".
    val progressStatus = i18n.trn("1% complete", "{0,number,integer}% complete", progressInPercents.toLong(), progressInPercents)
    // A status is put before the percentage, for example "Downloading 45% complete".
    val progressTooltip = if (status != null) {
        "$status $progressStatus"
    } else {
        progressStatus
    }
    TooltipArea(tooltip = progressTooltip, tooltipPlacement = tooltipPlacement, content = content)
}

@Composable
private fun ProgressIndicator(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    color: Color = MaterialTheme.colors.primary,
    strokeWidth: Dp = 0.25.unit
) {
    val backgroundColor = color.copy(alpha = 0.24f)
    // This local value shadows the parameter. It puts the required size before the caller's
    // modifier, and every indicator in the box uses it so they overlap.
    val modifier = Modifier.requiredSize(2.unit).then(modifier)

    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        if (progress == null) {
            CircularProgressIndicator(
                modifier = modifier,
                color = color,
                strokeWidth = strokeWidth
            )
        } else {
            // Only known progress gets a tooltip, because an indeterminate spinner has no
            // percentage to show.
            ProgressTooltip(progress, tooltipPlacement = tooltipPlacement) {
                CircularProgressIndicator(
                    progress = progress,
                    modifier = modifier,
                    color = color,
                    strokeWidth = strokeWidth
                )
            }
        }
        // The box draws this full ring last, so it sits on top of the arc at 24% of the color's
        // alpha.
        CircularProgressIndicator(
            progress = 1f,
            modifier = modifier,
            color = backgroundColor,
            strokeWidth = strokeWidth
        )
    }
}
