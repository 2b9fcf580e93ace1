package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset

/**
 * [ReorderableColumn]'s drag and drop laid out as a grid: the children (each a reorderable target) fill [columnCount] equal
 * columns row by row, [horizontalArrangement] apart across and [verticalArrangement] apart down; a row is as tall as its
 * tallest child. Dropping a dragged child on another child's cell calls [onReorder] with the two indices.
 */
@Composable
fun ReorderableGrid(
  columnCount: Int,
  onReorder: (fromIndex: Int, toIndex: Int) -> Unit,
  modifier: Modifier = Modifier,
  horizontalArrangement: Dp = 0.dp,
  verticalArrangement: Dp = 0.dp,
  enabled: Boolean = true,
  content: @Composable () -> Unit,
) {
  val context = remember(enabled) { ReorderingContextImpl(enabled, onReorder) }
  SubcomposeLayout(modifier.modifierLocalProvider(ModifierLocalReorderingContext) { context }) { constraints ->
    val columns = columnCount.coerceAtLeast(1)
    val columnGap = horizontalArrangement.roundToPx()
    val rowGap = verticalArrangement.roundToPx()
    val cellConstraints = if (constraints.hasBoundedWidth) {
      Constraints.fixedWidth(((constraints.maxWidth - columnGap * (columns - 1)) / columns).coerceAtLeast(0))
    } else Constraints()
    val placeables = subcompose("dragAndDropArea", content).map { measurable ->
      measurable.measure(cellConstraints).also {
        check(it.isReorderable()) { "Found non-reorderable items in the reorderable grid" }
      }
    }.toMutableList()
    val cellWidth = placeables.maxOfOrNull { it.width } ?: 0

    // Cell i sits in column i % columns of row i / columns; each row starts below the tallest cell of the row above.
    fun positions(items: List<Placeable>): List<IntOffset> {
      val rowTops = items.chunked(columns).runningFold(0) { top, row -> top + row.maxOf { it.height } + rowGap }
      return items.indices.map { IntOffset((it % columns) * (cellWidth + columnGap), rowTops[it / columns]) }
    }

    val dragTargetIndex = placeables.indexOfFirst { it.isDragged }
    context.dragTargetReorderable = if (dragTargetIndex > -1) {
      context.fromIndex = dragTargetIndex
      if (context.toIndex == -1) {
        context.toIndex = dragTargetIndex
      }
      val dragTargetPosition = positions(placeables)[dragTargetIndex]
      // As in the column, the dragged child leaves the grid, a drop slot takes a cell, and the child is drawn at its drag offset.
      val dragTargetPlaceable = placeables.removeAt(dragTargetIndex)
      context.dragTargetState = context.dragTargetState.copy(
        height = dragTargetPlaceable.height,
        width = dragTargetPlaceable.width,
        initialPosition = dragTargetPosition.toOffset()
      )
      val dropTargetPlaceable = subcompose("dropTarget") { DropTarget(dragTargetPlaceable) }[0].measure(cellConstraints)
      if (context.toIndex > placeables.size) {
        context.toIndex = placeables.size
      }
      placeables.add(context.toIndex, dropTargetPlaceable)
      Reorderable(
        placeable = dragTargetPlaceable,
        position = dragTargetPosition + context.dragTargetState.dragOffset.toIntOffset(),
      )
    } else null

    val reorderables = placeables.zip(positions(placeables)) { placeable, position -> Reorderable(position, placeable) }
    val width = reorderables.maxOfOrNull { it.position.x + it.placeable.width } ?: 0
    val height = reorderables.maxOfOrNull { it.position.y + it.placeable.height } ?: 0
    layout(width.coerceIn(constraints.minWidth, constraints.maxWidth), height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
      reorderables.forEachIndexed { index, it ->
        // The cell under the drag point becomes the drop slot on the next measure pass.
        if (it.containsDragPoint(context.dragTargetState.dragPointOffset)) {
          context.toIndex = index
        }
        it.placeable.placeRelative(it.position, it.zIndex)
      }
      context.dragTargetReorderable?.let { it.placeable.placeRelative(it.position, it.zIndex) }
    }
  }
}
