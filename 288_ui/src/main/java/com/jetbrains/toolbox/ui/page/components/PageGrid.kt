/*
 * Lays out cells in a grid that adapts to the available width: it measures the width, picks a
 * column count, derives an equal column width and hands both to a FlowRow. The same column count
 * is published through LocalNavigationLayout, so navigation sees the grid shape the layout uses.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.navigation.LocalNavigationLayout
import com.jetbrains.toolbox.ui.navigation.NavigationLayout

/**
 * Adjusts the number of columns to ensure each column is at least [minItemWidth] wide, while
 * capping the total at [maxColumnCount] columns. Adds a [spacing] gap between columns and rows.
 *
 * Cells flow left to right, top to bottom, as in [FlowRow].
 */
@Composable
fun PageGrid(
  modifier: Modifier = Modifier,
  maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
  minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
  spacing: Dp = LocalPageGridStyle.current.spacing,
  content: @Composable PageGridScope.() -> Unit,
) {
  // Remembered so this grid keeps one navigation group identity across recompositions.
  val navigationGroup = remember { Any() }
  BoxWithConstraints(modifier.fillMaxWidth()) {
    val density = LocalDensity.current
    val (columnCount, columnWidth) = with(density) {
      val constraintsMaxWidth = maxWidth.roundToPx()
      val spacingPx = spacing.roundToPx()

      val columnCount = computeColumnCount(
        constraintsMaxWidth = constraintsMaxWidth,
        spacingPx = spacingPx,
        maxColumnCount = maxColumnCount,
        minColumnWidthPx = minItemWidth.roundToPx()
      )
      // Width left after the gaps is split evenly, rounded down in whole pixels: 1000px wide, 16px
      // spacing and 3 columns gives (1000 - 32) / 3 = 322px per column.
      columnCount to ((constraintsMaxWidth - spacingPx * (columnCount - 1)) / columnCount).toDp()
    }

    CompositionLocalProvider(LocalNavigationLayout provides NavigationLayout(navigationGroup, columnCount)) {
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
        maxItemsInEachRow = columnCount,
      ) {
        // Cells get the FlowRow scope together with the computed column width, so each can size
        // itself to one column.
        val scope = PageGridScopeImpl(columnScope = this, columnWidth = columnWidth)
        scope.content()
      }
    }
  }
}
