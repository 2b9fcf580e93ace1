/*
 * Builds a composable modifier extension that turns an element into a reorderable drag target. It
 * reads the scrollable and reordering contexts through modifier locals, tracks focus and drag
 * flags in a ReorderableTargetStateImpl, and adds pointer handling only while reordering is
 * enabled. While the element is dragged, its window centre is passed to the scrollable context to
 * get a scroll amount, and a LaunchedEffect hands that amount to reorderableTargetScroll. A drop
 * starts a brief alpha animation whose finish listener clears the drag flag and ends the
 * reordering. The state object is chained last, so it also acts as a modifier.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext as modifierLocalScrollableContext

private val reorderableTargetLambda: @Composable Modifier.() -> Modifier = {
    val scrollableContext: MutableState<ScrollableContext?> = remember {
        // Stays null until modifierLocalConsumer fills it, so the scroll amount stays 0 until
        // then.
        mutableStateOf<ScrollableContext?>(
            null
        )
    }
    val reorderingContext: MutableState<ReorderingContext?> = remember {
        // While this is null, enabled is null and no pointer input is installed.
        mutableStateOf<ReorderingContext?>(
            null
        )
    }
    val state = remember {
        mutableStateOf(ReorderableTargetStateImpl(false, false))
    }
    val scrollAmount = remember {
        // Written on each layout pass while dragged; every change restarts the LaunchedEffect
        // below.
        mutableStateOf(0f)
    }
    val isDropped = remember { mutableStateOf(false) }
    // A short alpha animation after a drop; the drag is ended once it finishes.
    val alphaState = animateFloatAsState(
        targetValue = if (isDropped.value) 0.99f else 1f,
        animationSpec = tween(
            durationMillis = 40,
            easing = LinearEasing
        ),
        finishedListener = {
            if (isDropped.value) {
                // Clearing the flag here keeps the alpha and background on the element until the
                // 40 ms fade to 0.99 completes.
                state.value = state.value.copy(isDragged = false)
                reorderingContext.value?.end()
                // Resetting lets the next drop animate again; the fade back to 1 also calls this
                // listener, but the isDropped guard skips it.
                isDropped.value = false
            }
        }
    )
    val enabled = reorderingContext.value?.enabled
    val isDragged = state.value.isDragged
    LaunchedEffect(scrollAmount.value, enabled, isDragged) {
        // Any change of scroll amount, enabled or drag flag cancels the running call and starts a
        // new one.
        reorderableTargetScroll(scrollAmount, reorderingContext, state, scrollableContext)
    }
    this
        .modifierLocalConsumer {
            scrollableContext.value = modifierLocalScrollableContext.current
            reorderingContext.value = modifierLocalReorderingContext.current
        }
        .onFocusChanged {
            // hasFocus also covers focus held by a child.
            state.value = state.value.copy(isFocused = it.isFocused || it.hasFocus)
        }
        .let { modifier ->
            if (reorderingContext.value?.enabled == true) {
                // With key Unit the block is not restarted on recomposition, so it is given the
                // MutableState holders and not snapshot values.
                modifier.pointerInput(Unit) {
                    reorderableTargetDrop(state, reorderingContext, isDropped)
                }
            } else {
                modifier
            }
        }
        .let { modifier ->
            if (state.value.isDragged) {
                modifier.onGloballyPositioned {
                    val position = it.positionInWindow()
                    // For a 100x40 element at (10, 20), the centre is (60, 40).
                    val center =
                        position + Offset(
                            it.size.center.x.toFloat(),
                            it.size.center.y.toFloat()
                        )
                    // Without a scrollable context the amount is 0, and a missing reordering
                    // context gives direction None.
                    val dx = scrollableContext.value?.let { scrollContext ->
                        val direction =
                            (reorderingContext.value?.dragDirection ?: DragDirection.None)
                        return@let scrollContext.scrollAmount(center, direction)
                    } ?: 0f
                    scrollAmount.value = dx
                }.alpha(alphaState.value).background(MaterialTheme.colors.background)
            } else {
                modifier
            }
        }
        .then(state.value)
}
