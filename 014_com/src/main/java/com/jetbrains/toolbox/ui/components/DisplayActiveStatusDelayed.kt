/*
 * Sets the produced Boolean state to true after delayedStatusDisplayTimeout, unless the producing
 * coroutine is cancelled first.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

private suspend fun ProduceStateScope<Boolean>.displayActiveStatusDelayed() {
  delay(delayedStatusDisplayTimeout)
  value = true
}
