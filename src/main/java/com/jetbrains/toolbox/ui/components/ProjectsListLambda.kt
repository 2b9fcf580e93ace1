/*
 * Composable lambda that takes a description string and passes it both to the TooltipArea and to
 * the space.svg image inside it.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import org.jetbrains.crystal.TooltipArea

internal val projectsListSpaceIcon: @Composable (String) -> Unit = { iconDescription ->
  TooltipArea(
    iconDescription
  ) {
    Image(
      painterResource("space.svg"),
      iconDescription
    )
  }
}
