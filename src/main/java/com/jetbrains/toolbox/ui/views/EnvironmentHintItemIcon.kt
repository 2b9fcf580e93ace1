/*
 * Draws a hint's image as an environment icon that always shows the disconnected status, in a box
 * two units square.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import org.jetbrains.crystal.geometry.unit

data class EnvironmentHintItemIcon(
  private val icon: Image
) {
  @Composable
  fun invoke() {
    // The main radius of 0.75 units and the status radius of 0.25 units are sized against the
    // 2-unit box set by the modifier.
    EnvironmentIcon(
      icon = icon,
      status = ConnectionStatus.Disconnected,
      modifier = Modifier.size(2.unit),
      mainIconRadius = 0.75.unit,
      statusIconRadius = 0.25.unit
    )
  }
}
