/*
 * Turns a composable into a reorderable drag target by wrapping the given modifier. Remembered
 * state holders are shared by the modifier chain, a launched scroll effect and a pointer-input
 * block. Modifier locals supply the scrollable and reordering contexts, and the pointer block gets
 * the target state and drop flag. While dragged, each layout pass converts the item's window
 * centre into a scroll amount for the effect. After a drop, a short alpha animation finishes the
 * drag, and the target state is appended as the last element.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.theme.CrystalPalette

internal object ReorderableTargetComposedModifier {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Each value is kept as a MutableState holder because the effect and pointer blocks are
        // built only once inside remember; through the holder they still see later writes instead
        // of the values captured when first composed.
        val scrollableContextHolder = remember { mutableStateOf<ScrollableContext?>(null) }
        var scrollableContext by scrollableContextHolder
        val reorderingContextHolder = remember { mutableStateOf<ReorderingContext?>(null) }
        var reorderingContext by reorderingContextHolder
        val targetStateHolder = remember { mutableStateOf(ReorderableTargetStateImpl(false, false)) }
        var targetState by targetStateHolder
        val scrollAmountHolder = remember { mutableStateOf(0f) }
        var scrollAmount by scrollAmountHolder
        val isDroppedHolder = remember { mutableStateOf(false) }
        var isDropped by isDroppedHolder

        // Once the short fade after a drop has finished, the drag is completed.
        val alphaState = animateFloatAsState(
            targetValue = if (isDropped) 0.99f else 1f,
            animationSpec = tween(40, easing = LinearEasing),
        ) {
            // The finish listener also fires when alpha animates back to 1f after the reset, so
            // this guard lets only the drop-triggered fade (1f to 0.99f over 40 ms) clear the drag
            // and end the reordering context.
            if (isDropped) {
                targetState = targetState.copy(isDragged = false)
                reorderingContext?.end()
                isDropped = false
            }
        }

        // The effect restarts whenever the scroll amount, the enabled flag or the drag state
        // changes, while its block stays the same remembered instance.
        LaunchedEffect(
            scrollAmount,
            reorderingContext?.enabled,
            targetState.isDragged,
            remember {
                reorderableTargetScrollEffect(
                    scrollAmountHolder,
                    reorderingContextHolder,
                    targetStateHolder,
                    scrollableContextHolder,
                )
            }
        )

        return modifier.then(
            Modifier
                .modifierLocalConsumer {
                    // Runs again when either modifier local changes, so both holders follow the
                    // nearest provided contexts and become null when none is provided.
                    scrollableContext = ModifierLocalScrollableContext.current
                    reorderingContext = ModifierLocalReorderingContext.current
                }.onFocusChanged {
                    // hasFocus also counts focus held by a descendant, so the target reads as
                    // focused when a child has focus.
                    targetState = targetState.copy(isFocused = it.isFocused || it.hasFocus)
                }.then(
                    if (reorderingContext?.enabled == true) {
                        // Only installed when the reordering context exists and is enabled; the
                        // Unit key keeps the block from restarting, since it reads everything
                        // through holders.
                        Modifier.pointerInput(
                            Unit,
                            block = remember {
                                reorderableTargetPointerInput(
                                    targetStateHolder,
                                    reorderingContextHolder,
                                    isDroppedHolder,
                                )
                            }
                        )
                    } else {
                        Modifier
                    }
                ).then(
                    if (targetState.isDragged) {
                        Modifier
                            .onGloballyPositioned {
                                // Window position plus the size's centre, for example position
                                // (100, 200) and size 40x20 give (120, 210).
                                val position = it.positionInWindow() + it.size.center.let { center ->
                                    Offset(center.x.toFloat(), center.y.toFloat())
                                }
                                // Without a scrollable context the amount falls back to 0f, and a
                                // missing reordering context passes DragDirection.None.
                                scrollAmount = scrollableContext?.let { context ->
                                    scrollAmount(
                                        context,
                                        position,
                                        reorderingContext?.dragDirection ?: DragDirection.None,
                                    )
                                } ?: 0f
                            }
                            .alpha(alphaState.value)
                            .background(CrystalPalette.General.windowBackground.current)
                    } else {
                        Modifier
                    }
                )
        ).then(targetState)
    }
}
