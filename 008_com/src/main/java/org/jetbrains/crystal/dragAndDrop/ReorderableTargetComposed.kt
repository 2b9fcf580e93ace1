/*
 * Makes an element draggable for reordering inside a surrounding reordering context, and scrolls
 * its container while the element is dragged. It reads the scrollable and reordering contexts from
 * modifier locals. Drag gestures are installed only when reordering is enabled, and drag start,
 * deltas and end are passed to the reordering context. While the element is dragged, its window
 * centre is turned into a scroll amount on each placement, and a launched effect applies that
 * amount every frame. A drop does not finish at once: it starts a 40 ms alpha animation, and that
 * animation's finished listener clears the dragged flag and ends the reordering.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext as modifierLocalScrollableContext

internal val ReorderableTargetComposed: @Composable Modifier.() -> Modifier = {
    val scrollableContextState = remember { mutableStateOf<ScrollableContext?>(null) }
    val reorderingContextState = remember { mutableStateOf<ReorderingContext?>(null) }
    val reorderableTargetState = remember { mutableStateOf(ReorderableTargetStateImpl(false, false)) }
    val scrollAmountState = remember { mutableStateOf(0f) }
    val needsToDropState = remember { mutableStateOf(false) }

    val alphaState = animateFloatAsState(
        targetValue = if (needsToDropState.value) 0.99f else 1f, // a short animation whose end completes the drop
        animationSpec = tween(40, easing = LinearEasing),
        finishedListener = {
            if (needsToDropState.value) {
                // Only a requested drop gets past the guard, so a later alpha animation back to 1
                // does not end the reordering a second time.
                reorderableTargetState.value = reorderableTargetState.value.copy(isDragged = false)
                reorderingContextState.value?.end()
                // Resetting the flag sends the alpha target back to 1, and the listener then runs
                // again, but the guard skips it.
                needsToDropState.value = false
            }
        }
    )

    // auto scroll
    LaunchedEffect(
        scrollAmountState.value, reorderingContextState.value?.enabled, reorderableTargetState.value.isDragged
    ) {
        // The keys restart the effect when any of them changes, and the loop checks all three
        // every frame. For example, a scroll amount of 0 stops the scrolling.
        while (scrollAmountState.value != 0f && reorderingContextState.value?.enabled == true && reorderableTargetState.value.isDragged) {
            withFrameNanos {
                // Each frame starts a child coroutine, so the loop does not wait for a scroll to
                // finish, and the children are cancelled along with the effect.
                launch {
                    autoScroll(scrollableContextState, scrollAmountState, reorderingContextState)
                }
            }
        }
    }

    modifierLocalConsumer {
        with(this) {
            // These are null when no provider is present, and every use below copes with null.
            scrollableContextState.value = modifierLocalScrollableContext.current
            reorderingContextState.value = modifierLocalReorderingContext.current
        }
    }
        .onFocusChanged { reorderableTargetState.value = reorderableTargetState.value.copy(isFocused = it.isFocused || it.hasFocus) }
        .run {
            // With no enabled context, no pointer input is added, so the element cannot be
            // dragged. The key Unit never changes, so the handler is never restarted.
            if (reorderingContextState.value?.enabled == true) {
                pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = {
                            reorderableTargetState.value = reorderableTargetState.value.copy(isDragged = true)
                            reorderingContextState.value?.start(it)
                        },
                        onDragEnd = {
                            needsToDropState.value = true
                        }
                    ) { change, amount ->
                        change.consume()
                        // Each event's change is consumed so that parents do not also handle it,
                        // and the delta goes to the context.
                        reorderingContextState.value?.drag(amount)
                    }
                }
            } else this
        }
        .run {
            // The positioning callback, the alpha and the theme background are applied only while
            // the element is dragged.
            if (reorderableTargetState.value.isDragged) {
                onGloballyPositioned { layoutCoordinates ->
                    // auto scroll
                    val position = layoutCoordinates.positionInWindow() + layoutCoordinates.size.center.toOffset()
                    // With no scrollable context the amount is 0, which stops the auto-scroll
                    // loop. With no reordering context the direction falls back to None.
                    scrollAmountState.value = scrollableContextState.value?.let { scrollableContext ->
                        scrollAmount(
                            scrollableContext,
                            position,
                            reorderingContextState.value?.dragDirection ?: DragDirection.None
                        )
                    } ?: 0f
                }.alpha(alphaState.value).background(MaterialTheme.colors.background)
            } else this
        }
        .then(reorderableTargetState.value)
}
