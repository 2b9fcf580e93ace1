package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf
import org.jetbrains.crystal.layout.ScrollableContext

/**
 * The drag that reorders the items of a reorderable container: its targets report where the drag
 * starts, how it moves and when it ends.
 */
interface ReorderingContext {
    val enabled: Boolean
    val dragDirection: DragDirection

    fun start(offset: Offset)
    fun drag(offset: Offset)
    fun end()
}

/**
 * What a reorderable target tells its container through its parent data: whether it is the one
 * being dragged, and whether focus is on it.
 */
interface ReorderableTargetState : ParentDataModifier {
    val isDragged: Boolean
    val hasFocus: Boolean
}

/**
 * The reordering context of the enclosing reorderable container; null outside one.
 */
val ModifierLocalReorderingContext: ProvidableModifierLocal<ReorderingContext?> = modifierLocalOf { null }

/**
 * How far to scroll, in pixels, while an item is dragged with its centre at [dragTargetCenter]
 * (window coordinates): towards the edge it is dragged to, once it is within a fifth of the
 * visible height of that edge, faster the closer it gets; 0 elsewhere.
 */
fun ScrollableContext.scrollAmount(dragTargetCenter: Offset, dragDirection: DragDirection): Float {
    if (size.height <= 0f) return 0f
    val center = positionInScrollable(dragTargetCenter)
    val edgeZone = size.height / 5
    val maxStep = edgeZone / 4
    return when (dragDirection) {
        DragDirection.Up -> if (center.y < edgeZone) -maxStep * (1 - center.y.coerceAtLeast(0f) / edgeZone) else 0f
        DragDirection.Down -> {
            val fromBottom = size.height - center.y
            if (fromBottom < edgeZone) maxStep * (1 - fromBottom.coerceAtLeast(0f) / edgeZone) else 0f
        }
        DragDirection.None -> 0f
    }
}
