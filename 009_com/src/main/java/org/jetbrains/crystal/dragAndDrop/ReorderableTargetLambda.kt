/*
 * Makes an element a drag-reorderable item by adding focus, drag and autoscroll handling to the
 * modifier it is called on. It reads the enclosing scrollable and reordering contexts from
 * modifier locals. Vertical drag deltas go to the reordering context. On release, a brief alpha
 * animation runs, and its completion reports the drop and resets the state. While dragging, the
 * element's position sets a scroll speed that a coroutine applies once per frame, and the current
 * state object is chained last into the returned modifier.
 */
@file:JvmName("ReorderableTargetKt")

package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.modifier.modifierLocalConsumer
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.layout.ScrollableContext

fun Modifier.reorderableTarget(): Modifier = composed {
    var scrollableContext by remember { mutableStateOf<ScrollableContext?>(null) }
    var reorderingContext by remember { mutableStateOf<ReorderingContext?>(null) }
    // The first flag is focus and the second is dragged. Each change replaces the whole object, so
    // every assignment is observed as a state change.
    var state by remember { mutableStateOf(ReorderableTargetStateImpl(false, false)) }
    // Scroll delta applied per frame; zero means no autoscroll.
    var scrollAmount by remember { mutableStateOf(0.0f) }
    var isDropped by remember { mutableStateOf(false) }

    // A short fade marks the moment the dragged item is dropped
    val alphaState by animateFloatAsState(
        if (isDropped) 0.99f else 1.0f,
        tween(durationMillis = 40, easing = LinearEasing),
        finishedListener = {
            if (isDropped) {
                // Cleared first, so when the alpha animates back to 1 this listener runs again but
                // does nothing.
                isDropped = false
                // This runs only after the fade finishes. onDrop receives the dropped item's
                // state, which is reset to unfocused and not dragged only afterwards.
                reorderingContext?.onDrop(state)
                state = ReorderableTargetStateImpl(false, false)
            }
        }
    )

    // Keeps scrolling the surrounding container while the dragged item is near its edge
    LaunchedEffect(scrollAmount, reorderingContext?.enabled, state.isDragged) {
        // Restarts on any change of speed, enabled flag or drag state. Without a scrollable
        // context nothing scrolls.
        val context = scrollableContext ?: return@LaunchedEffect
        while (reorderingContext?.enabled == true && state.isDragged && scrollAmount != 0.0f) {
            context.scrollBy(scrollAmount)
            // Suspends until the next frame, so scrolling advances once per frame instead of
            // spinning.
            withFrameNanos { }
        }
    }

    var modifier = this
        .modifierLocalConsumer {
            // Storing the locals in state lets the blocks below recompose once they are known.
            scrollableContext = ModifierLocalScrollableContext.current
            reorderingContext = LocalReorderingContext.current
        }
        .onFocusChanged { state = ReorderableTargetStateImpl(it.isFocused, state.isDragged) }

    if (reorderingContext?.enabled == true) {
        // Keyed on Unit, so the detector is not restarted on recomposition. Its callbacks read the
        // current state values.
        modifier = modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { state = ReorderableTargetStateImpl(true, true) },
                onDragEnd = { isDropped = true },
                onDragCancel = { isDropped = true },
                onDrag = { change, dragAmount ->
                    change.consume()
                    reorderingContext?.onDrag(state, dragAmount.y)
                }
            )
        }
    }

    // Position tracking, fade and background apply only while this item is dragged.
    if (state.isDragged) {
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                scrollAmount = if (reorderingContext?.enabled == true) {
                    // Falls back to zero without a scrollable context, which ends the scroll loop.
                    scrollableContext?.scrollAmountFor(coordinates) ?: 0.0f
                } else {
                    0.0f
                }
            }
            .alpha(alphaState)
            .background(MaterialTheme.colors.background)
    }

    modifier.then(state)
}
