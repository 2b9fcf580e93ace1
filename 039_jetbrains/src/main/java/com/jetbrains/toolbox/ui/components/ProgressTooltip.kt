/*
 * Wraps content in a tooltip area whose text is the given progress fraction rendered as a
 * localized, pluralized percentage.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun ProgressTooltip(progress: Float, tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement, content: @Composable () -> Unit) {
  val i18n = LocalI18n.current
  // Converts the 0..1 fraction to a whole percent by truncation, so 0.456 becomes 45 and 0.999
  // becomes 99.
  val progressInPercents = (progress * 100).toInt()
  // The percent is passed twice: as the count that selects the singular or plural form, and as the
  // argument filling the {0} placeholder.
  val progressStatus = i18n.trn("1% complete", "{0,number,integer}% complete", progressInPercents.toLong(), progressInPercents)
  TooltipArea(
    tooltip = progressStatus,
    tooltipPlacement = tooltipPlacement,
    content = content
  )
}
