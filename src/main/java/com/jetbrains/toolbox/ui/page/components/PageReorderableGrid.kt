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
 * A [ReorderableGrid] that displays draggable content in rows and columns, providing child composables with information about
 * the column count for this grid row.
 *
 * The column count is computed from [maxColumnCount] and [minItemWidth]. Implementation will add columns if there is
 * enough space until [maxColumnCount] is reached, using the [minItemWidth] as the minimum width for each column.
 *
 * After a reorder, the [onReorder] callback is called.
 *
 * Defaults to using the [LocalPageGridStyle] composition local for the given values.
 */
@Composable
fun PageReorderableGrid(
    onReorder: (offset: Int, numItems: Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
    minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
    spacing: Dp = LocalPageGridStyle.current.spacing,
    content: @Composable () -> Unit,
) {
  // Key shared by all items of this grid's navigation layout.
  val navigationLayoutKey = remember { Any() }
  // fillMaxWidth makes maxWidth the full width the parent offers, so the column count follows the
  // available space.
  BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
    val density = LocalDensity.current
    // Width, spacing and minimum item width are all rounded to whole pixels first, so the count is
    // computed in one unit.
    val columnCount = computeColumnCount(
        with(density) { maxWidth.roundToPx() },
        with(density) { spacing.roundToPx() },
        maxColumnCount,
        with(density) { minItemWidth.roundToPx() },
    )
    // Children read the column count through LocalNavigationLayout, and the remembered key stays
    // the same across recompositions.
    CompositionLocalProvider(
        LocalNavigationLayout provides NavigationLayout(navigationLayoutKey, columnCount),
    ) {
      // Passing the same columnCount keeps the drawn grid and the navigation layout in agreement.
      ReorderableGrid(columnCount, onReorder, horizontalArrangement = spacing, verticalArrangement = spacing, enabled = enabled, content = content)
    }
  }
}
