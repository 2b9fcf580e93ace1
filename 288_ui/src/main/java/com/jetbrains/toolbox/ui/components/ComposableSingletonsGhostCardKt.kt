/*
 * Builds a placeholder card out of GhostBlock shapes placed in card slots. The internal
 * lambda1249120631 calls CardContentLayout with a square leading block and a content column. That
 * column calls TitleScaffold with a title bar, an icon block and two subtitle bars. The private
 * lambdas are referenced only by one another, so that internal value is the one way in.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.ThemeColor

object `ComposableSingletons$GhostCardKt` {
  private val lambda977862501: @Composable (Dp) -> Unit = { size ->
    GhostBlock(
        modifier = Modifier.requiredSize(size)
    )
  }

  /**
   * The title bar spans 35 percent of the available width at GhostCardDefaults.titleHeight.
   */
  private val lambda516816386: @Composable RowScope.() -> Unit = {
    GhostBlock(
        modifier = Modifier
            .fillMaxWidth(0.35f)
            .height(GhostCardDefaults.titleHeight)
    )
  }

  /**
   * The tint is ignored. The block is centered in a box fixed at containerSize, so a 16 dp block
   * in a 24 dp container leaves 4 dp on each side.
   */
  private val lambda1701320513: @Composable (Dp, Dp, ThemeColor) -> Unit = { size, containerSize, _ ->
    Box(
      modifier = Modifier.requiredSize(containerSize),
      contentAlignment = Alignment.Center
    ) {
      GhostBlock(
          modifier = Modifier.requiredSize(size)
      )
    }
  }

  /**
   * Draws two subtitle bars at 80 percent width, one after the other in the column.
   */
  private val lambda1266954708: @Composable ColumnScope.() -> Unit = {
    repeat(2) {
      GhostBlock(
          modifier = Modifier
              .fillMaxWidth(0.8f)
              .height(GhostCardDefaults.subtitleHeight)
      )
    }
  }

  private val lambda1276580253: @Composable ColumnScope.() -> Unit = {
    TitleScaffold(
      title = lambda516816386,
      icon = lambda1701320513,
      subtitle = lambda1266954708
    )
  }

  @get:JvmName("getLambda\$1249120631\$toolbox_ui_common")
  internal val lambda1249120631: @Composable BoxScope.() -> Unit = {
    CardContentLayout(
        leading = lambda977862501,
        content = lambda1276580253
    )
  }
}
