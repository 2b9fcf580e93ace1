/*
 * Composable lambda that shows space.svg inside a TooltipArea fixed to "Space"; its argument
 * serves only as the image's description.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import org.jetbrains.crystal.TooltipArea

internal val servicesListSpaceIcon: @Composable (String) -> Unit = { iconDescription ->
  TooltipArea(
    "Space"
  ) {
    Image(
      painterResource("space.svg"),
      iconDescription
    )
  }
}
