/*
 * Renders an UpdateFailedTooltip whose message is computed for the given instant from a
 * failure-reason tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem.FailureReasonTooltip
import kotlinx.datetime.Instant

private class InstalledToolFailureTooltip(private val tooltip: FailureReasonTooltip) : @Composable (Instant) -> Unit {
  @Composable
  override fun invoke(instant: Instant) {
    // Only a Dynamic tooltip is accepted; any other kind throws at the cast.
    UpdateFailedTooltip((tooltip as FailureReasonTooltip.Dynamic).getMessage(instant))
  }
}
