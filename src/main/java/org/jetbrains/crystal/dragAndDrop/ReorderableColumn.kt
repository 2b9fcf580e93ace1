/*
 * Lays out a vertical column of reorderable children, lets one be dragged with the pointer or
 * moved by keyboard shortcuts, and reports each move through onReorder. On every measure pass,
 * ReorderableColumn subcomposes the content, pulls out the dragged child, puts a DropTarget
 * placeholder at context.toIndex, and stacks the remaining items from top to bottom. While
 * placing, any item containing the drag point becomes the new toIndex, which the next measure pass
 * uses. reorderablesList is rebuilt by the layout pass and read by the shortcut handlers, which
 * use it to find the focused item's index.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.HOVER_BACKGROUND
import com.jetbrains.toolbox.desktop.hotkeys.CtrlOrMeta
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey

/**
 * Ctrl or Meta plus Shift plus an arrow key moves the focused item one slot in that direction.
 */
val DragUp: Hotkey = Hotkey(InputKey.CtrlOrMeta, InputKey.Shift, InputKey.Up)
val DragDown: Hotkey = Hotkey(InputKey.CtrlOrMeta, InputKey.Shift, InputKey.Down)

@Composable
fun ReorderableColumn(
  onReorder: (fromIndex: Int, toIndex: Int) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable ColumnScope.() -> Unit
) {
  // Keyed only on enabled, so toggling it drops any drag state, and a later onReorder lambda never
  // reaches this context.
  val context = remember(enabled) { ReorderingContextImpl(enabled, onReorder) }
  // During a drag it holds the drop target in place of the dragged item, so its indices match
  // toIndex.
  val reorderablesList = remember { mutableListOf<Reorderable>() }
  DisposableShortcutSubscription(enabled) {
    if (enabled) {
      addShortcut(DragDown, true) {
        val indexWithFocus =
          reorderablesList.indexOfFirst { reorderable -> reorderable.placeable.hasFocus }
        if (indexWithFocus > -1) {
          // Clamped to the last index, so the bottom item gives target == index and no call is
          // made; with 3 items and focus at 2, the target is min(3, 2) = 2.
          val targetIndex = minOf(indexWithFocus + 1, reorderablesList.lastIndex)
          if (indexWithFocus != targetIndex) {
            onReorder(indexWithFocus, targetIndex)
          }
        }
      }
      addShortcut(DragUp, true) {
        val indexWithFocus =
          reorderablesList.indexOfFirst { reorderable -> reorderable.placeable.hasFocus }
        if (indexWithFocus > -1) {
          val targetIndex = maxOf(indexWithFocus - 1, 0)
          if (indexWithFocus != targetIndex) {
            onReorder(indexWithFocus, targetIndex)
          }
        }
      }
    }
  }
  Column {
    SubcomposeLayout(
      modifier.modifierLocalProvider(ModifierLocalReorderingContext) { context }
    ) { constraints ->

      // measure and store measuring results. If any non-reorderable objects found - throw exception
      val placeablesList = subcompose("dragAndDropArea") {
        content()
      }.map { measurable ->
        measurable.measure(constraints).also {
          // Throws IllegalStateException when a child's parent data is not a
          // ReorderableTargetState.
          check(it.isReorderable()) {
            "Found non-reorderable items in the reorderable column"
          }
        }
      }.toMutableList()

      val dragTargetIndex = placeablesList.indexOfFirst {
        it.isDragged
      }

      // The drag origin is the summed height of the items above; with heights 40, 60 and 50 and
      // the dragged item at index 2, y = 100.
      val dragTargetReorderable = if (dragTargetIndex > -1) {
        context.fromIndex = dragTargetIndex
        // A toIndex of -1 means no slot has been chosen for this drag yet, so it starts at the
        // original slot.
        if (context.toIndex == -1) {
          context.toIndex = dragTargetIndex
        }
        val dragTargetPosition = IntOffset(
          x = 0,
          y = placeablesList.subList(0, dragTargetIndex).sumOf { it.height }
        )
        val dragTargetPlaceable = placeablesList.removeAt(dragTargetIndex)

        context.dragTargetState = context.dragTargetState.copy(
          height = dragTargetPlaceable.height,
          width = dragTargetPlaceable.width,
          initialPosition = dragTargetPosition.toOffset()
        )

        val dropTargetPlaceable = subcompose("dropTarget") {
          DropTarget(dragTargetPlaceable)
        }[0].measure(constraints)
        // One item was removed, so an old toIndex can exceed the list size; with 3 items and
        // toIndex 3, 2 remain and the placeholder is appended at 2 instead of causing an
        // IndexOutOfBoundsException.
        if (context.toIndex > placeablesList.size) {
          context.toIndex = placeablesList.size
        }
        placeablesList.add(context.toIndex, dropTargetPlaceable)

        Reorderable(
          placeable = dragTargetPlaceable,
          position = dragTargetPosition + context.dragTargetState.dragOffset.toIntOffset(),
        )
      } else null

      // Null clears the drag target once nothing is being dragged.
      context.dragTargetReorderable = dragTargetReorderable

      // place items one-by-one one after another
      var nextReorderablePosition = IntOffset.Zero
      reorderablesList.clear()
      reorderablesList += placeablesList.map { item ->
        Reorderable(placeable = item, position = nextReorderablePosition).apply {
          nextReorderablePosition += IntOffset(x = 0, y = item.height)
        }
      }

      // summarize layout size for layout
      val maxLayoutSize = reorderablesList.fold(IntSize.Zero) { acc, reorderable ->
        IntSize(
          width = max(acc.width, reorderable.placeable.width),
          height = acc.height + reorderable.placeable.height
        )
      }

      // Width is the widest child and height is the sum of all items; the placeholder stands in
      // for the dragged item's height.
      layout(maxLayoutSize.width, maxLayoutSize.height) {
        // Placing also updates toIndex as a side effect; if several items contain the drag point,
        // the last one wins.
        reorderablesList.forEachIndexed { index, it ->
          if (it.containsDragPoint(context.dragTargetState.dragPointOffset)) {
            context.toIndex = index
          }
          it.placeable.placeRelative(it.position, it.zIndex)
        }
        // Placed after all other items at its origin plus the drag offset, so with equal zIndex it
        // draws over them.
        context.dragTargetReorderable?.let {
          it.placeable.placeRelative(it.position, it.zIndex)
        }

      }
    }
  }
}

@Composable
internal fun DropTarget(placeable: Placeable) {
  val density = LocalDensity.current.density
  // The border is half the blind zone converted to dp; a 200×40 px item at density 2 has a 10 px
  // blind zone and a 2.5 dp border.
  val borderSize = (placeable.blindZoneSize / density / 2).dp
  Spacer(
    Modifier.size(
      (placeable.width / density).dp,
      (placeable.height / density).dp
    ).border(borderSize, HOVER_BACKGROUND.current)
  )
}

fun Placeable.isReorderable() = (this.parentData is ReorderableTargetState)

val Placeable.isDragged: Boolean get() = (this.parentData as? ReorderableTargetState)?.isDragged ?: false

val Placeable.hasFocus: Boolean get() = (this.parentData as? ReorderableTargetState)?.hasFocus ?: false

/**
 * One quarter of the shorter side, using integer division.
 */
val Placeable.blindZoneSize: Int get() = min(width, height) / 4

/**
 * Rounds each coordinate to the nearest integer.
 */
fun Offset.toIntOffset() = IntOffset(x.roundToInt(), y.roundToInt())
