/*
 * Sets the produced Boolean state to true once pendingStatusDisplayTimeout has elapsed.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

private suspend fun ProduceStateScope<Boolean>.displayActiveStatus() {
  delay(pendingStatusDisplayTimeout)
  value = true
}
