/*
 * Wraps content in a tooltip that shows a localized "percent complete" message built from a
 * fractional progress value. The text comes from progressCompleteText, which both the tooltip and
 * any other caller can use.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun ProgressTooltip(
    progress: Float,
    tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
    content: @Composable () -> Unit
) {
    TooltipArea(
        text = progressCompleteText(progress),
        tooltipPlacement = tooltipPlacement ?: LocalTooltipStyle.current.placement,
        content = content,
    )
}

@Composable
fun progressCompleteText(progress: Float): String {
    val i18n = LocalI18n.current

    // Truncates toward zero: 0.5 becomes 50, and 0.999 becomes 99, never rounding up to 100.
    val progressInPercents = (progress * 100).toInt()
    // The Long count picks the plural form, and the Int fills the {0} placeholder.
    return i18n.trn("1% complete",
        "{0,number,integer}% complete",
        progressInPercents.toLong(),
        progressInPercents)
}
