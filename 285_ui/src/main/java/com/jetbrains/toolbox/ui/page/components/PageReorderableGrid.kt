package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.navigation.LocalNavigationLayout
import com.jetbrains.toolbox.ui.navigation.NavigationLayout
import org.jetbrains.crystal.dragAndDrop.ReorderableGrid

/**
 * Reorderable grid for page-style card content, with auto-fit columns.
 *
 * Defaults for [maxColumnCount], [minItemWidth] and [spacing] are read from [LocalPageGridStyle]:
 * [maxColumnCount] and [minItemWidth] cap the adaptive column count, and [spacing] separates cells.
 * Drag-and-drop reordering is wired through [ReorderableGrid]. The computed column count is published
 * through [LocalNavigationLayout] so column-aware keyboard navigation lines up with the actual wrap.
 */
@Composable
public fun PageReorderableGrid(
  onReorder: (fromIndex: Int, toIndex: Int) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
  minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
  spacing: Dp = LocalPageGridStyle.current.spacing,
  content: @Composable () -> Unit,
) {
  // Remembered so the region identity stays stable across recompositions and width changes.
  // Navigation keeps treating this grid as one region.
  val regionKey = remember { Any() }
  BoxWithConstraints(modifier.fillMaxWidth()) {
    val density = LocalDensity.current
    // Width, gap and minimum item width are all rounded to whole pixels first, so the column count
    // is computed on the same pixel grid the layout uses.
    val containerWidthPx = density.roundToPx(maxWidth)
    val columnCount = computeColumnCount(
      containerWidthPx = containerWidthPx,
      columnGapPx = density.roundToPx(spacing),
      maxColumnCount = maxColumnCount,
      minItemWidthPx = density.roundToPx(minItemWidth),
    )
    // The same columnCount goes to both navigation and ReorderableGrid. Otherwise arrow-key moves
    // would wrap at a different column than the cards.
    CompositionLocalProvider(
      LocalNavigationLayout provides NavigationLayout(regionKey = regionKey, columnCount = columnCount),
    ) {
      ReorderableGrid(
        columnCount = columnCount,
        onReorder = onReorder,
        columnGap = spacing,
        rowGap = spacing,
        enabled = enabled,
        content = content,
      )
    }
  }
}
