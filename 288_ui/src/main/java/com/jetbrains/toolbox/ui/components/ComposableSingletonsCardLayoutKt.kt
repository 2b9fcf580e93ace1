/*
 * Holds two shared composable lambdas used as card slots: one hands its composable argument to
 * CardLeadingIcon, the other draws the arrowRight icon.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.ThemeColor

object `ComposableSingletons$CardLayoutKt` {
  @get:JvmName("getLambda\$_1633917827\$toolbox_ui_common")
  internal val lambda1633917827: @Composable (@Composable (Dp) -> Unit) -> Unit = { it ->
    CardLeadingIcon(it)
  }

  /**
   * The arrow's color comes from tint.current, read each time this lambda composes, while size and
   * containerSize pass straight to Icon.
   */
  @get:JvmName("getLambda\$_286220482\$toolbox_ui_common")
  internal val lambda286220482: @Composable (Dp, Dp, ThemeColor) -> Unit = { size, containerSize, tint ->
    Icon(
      spec = GenericImageKeys.arrowRight,
      size = size,
      color = tint.current,
      containerSize = containerSize
    )
  }
}
