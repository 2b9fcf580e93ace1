/*
 * Makes an element draggable for reordering, using a reordering context and a scrollable context
 * that ancestors provide through modifier locals. Drag gestures become start, drag and end calls
 * on the reordering context. While the element is dragged, its window center is tracked on every
 * layout pass to compute an auto-scroll amount. A launched effect scrolls by that amount and
 * reports the consumed scroll back as a vertical drag. On release, a short alpha animation runs,
 * and its finish listener ends the drag.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.theme.CrystalPalette

fun Modifier.reorderableTarget() = composed {
    var scrollableContext by remember {
        mutableStateOf<ScrollableContext?>(null)
    }
    var reorderingContext by remember {
        mutableStateOf<ReorderingContext?>(null)
    }
    var state by remember {
        // Holds the focus and dragged flags; it is attached as the last element of the chain by
        // then(state).
        mutableStateOf(ReorderableTargetStateImpl(false, false))
    }
    var scrollAmount by remember {
        mutableStateOf(0f)
    }
    var isDropped by remember {
        mutableStateOf(false)
    }
    // The 1 to .99 fade exists for its finish listener, so ending the drag waits 40 ms after
    // release; the fade back to 1 also finishes, but by then isDropped is false and nothing runs.
    val alpha by animateFloatAsState(
        targetValue = if (isDropped) .99f else 1f,
        animationSpec = tween(
            durationMillis = 40,
            easing = LinearEasing
        ),
        finishedListener = { _ ->
            if (isDropped) {
                state = state.copy(isDragged = false)
                reorderingContext?.end()
                isDropped = false
            }
        }
    )
    // Scrolls again whenever the amount, the enabled flag or the drag state changes.
    LaunchedEffect(
        scrollAmount,
        reorderingContext?.enabled,
        state.isDragged
    ) {
        scrollableContext?.let {
            // Feeding the consumed scroll back as a drag keeps the dragged item moving with
            // content that scrolled under it.
            val consumed = it.scrollBy(
                delta = scrollAmount,
            )
            reorderingContext?.drag(Offset(0f, consumed))
        }
    }
    // Both contexts stay null when no ancestor provides them, which leaves the element without
    // drag handling.
    return@composed modifierLocalConsumer {
        scrollableContext = ModifierLocalScrollableContext.current
        reorderingContext = ModifierLocalReorderingContext.current
    }.onFocusChanged {
        state = state.copy(hasFocus = it.isFocused || it.hasFocus)
    }.run {
        when (reorderingContext?.enabled) {
            // The Unit key keeps the gesture detector from restarting on recomposition, so the
            // callbacks read the contexts through their state fields.
            true -> pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = {
                        state = state.copy(isDragged = true)
                        reorderingContext?.start(it)
                    },
                    onDragEnd = {
                        isDropped = true
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        reorderingContext?.drag(dragAmount)
                    }
                )
            }

            else -> this
        }
    }.run {
        when (state.isDragged) {
            // The center is position plus half the size; a position of (10, 200) and a size of
            // 100×40 give (60, 220).
            true -> onGloballyPositioned { coordinates ->
                val dragTargetCenter = coordinates.positionInWindow() +
                        coordinates.size.center.toOffset()
                // With no scrollable context the amount becomes 0, so the effect scrolls nothing.
                scrollAmount = scrollableContext?.let {
                    with(it) {
                        scrollAmount(
                            dragTargetCenter = dragTargetCenter,
                            dragDirection = reorderingContext?.dragDirection ?: DragDirection.None
                        )
                    }
                } ?: 0f
            }.alpha(alpha).background(CrystalPalette.General.windowBackground.current)

            else -> this
        }
    }.then(state)
}
