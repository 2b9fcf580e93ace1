/*
 * Holds a reusable composable that draws the GenericImageKeys.ExternalLink image as an icon two
 * units square.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

internal object SubscriptionExternalLinkIcon {
  /**
   * The tint reads LocalContentColor when the lambda runs, so the icon takes the content color
   * supplied by the enclosing composition.
   */
  internal var externalLinkIcon: @Composable () -> Unit = {
    Icon(
      GenericImageKeys.ExternalLink,
      modifier = Modifier.size(2.unit),
      tint = LocalContentColor.current
    )
  }
}
