package org.jetbrains.crystal.decorations

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Adds a transient highlight overlay that reacts to [HighlightController] events.
 *
 * @param target identifies which composable this modifier represents.
 * @param color base color used for the highlight; alpha is animated separately.
 * @param shape drawable shape (defaults to the island shape).
 * @param durationMillis highlight visibility duration after animation completes.
 * @param delayMillis delay before starting the fade animation.
 * @param autoscroll when true the modifier requests bring-into-view for itself.
 */
fun Modifier.highlightable(
    target: HighlightTarget,
    color: ThemeColor = DefaultHighlightColor,
    shape: Shape = DefaultHighlightShape,
    durationMillis: Int = 2000,
    delayMillis: Int = 300,
    autoscroll: Boolean = true,
): Modifier = composed {
    // Fails at first read if no HighlightController is provided above this modifier.
    val controller = LocalHighlightController.current
    val scrollableRect = LocalVerticalScrollableRect.current
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    var currentSize by remember { mutableStateOf(Rect.Zero) }
    val currentAlpha = remember { Animatable(0f) }

    // Layout tracking and the bring-into-view requester are attached only with autoscroll;
    // otherwise currentSize stays Rect.Zero.
    val baseModifier = if (autoscroll) {
        onGloballyPositioned {
            currentSize = it.size.toSize().toRect()
        }.bringIntoViewRequester(bringIntoViewRequester)
    } else this

    // Collection restarts whenever the controller, target or autoscroll flag changes.
    LaunchedEffect(
        controller,
        target,
        autoscroll
    ) {
        // collectLatest cancels a running delay or fade when a new state arrives. A pending event
        // for this target is first claimed (only one element wins the claim), and the claim's own
        // emission then runs the sequence, which clears the event when it ends.
        var claimedToken: Long? = null
        controller.state.collectLatest { state ->
            val pending = state as? HighlightState.Pending
            if (pending == null || pending.event.id != target) {
                // Another target or no event hides this overlay at once, with no fade.
                currentAlpha.snapTo(0f)
                return@collectLatest
            }
            val token = pending.event.token
            if (!pending.claimed) {
                if (controller.claim(token)) claimedToken = token
                return@collectLatest
            }
            if (claimedToken != token) return@collectLatest
            var finished = false
            try {
                // Scrolling is skipped when no scrollable area has been provided.
                if (autoscroll && scrollableRect != Rect.Zero) {
                    bringIntoViewRequester.bringIntoView(currentSize)
                }
                // With the defaults: wait 300 ms, fade in, hold 2000 ms, then fade out.
                delay(delayMillis.toLong())
                currentAlpha.animateTo(1f)
                delay(durationMillis.toLong())
                currentAlpha.animateTo(0f)
                finished = true
            } finally {
                claimedToken = null
                // A sequence cut short gives the event back, so another element can take it.
                if (finished) controller.clear(token) else controller.unclaim(token)
            }
        }
    }

    // The theme alpha is scaled by the animated alpha, e.g. 0.4 × 0.5 gives 0.2.
    val transitionColor = color.current.let { theme ->
        theme.copy(alpha = (theme.alpha * currentAlpha.value).coerceIn(0f, 1f))
    }

    baseModifier
        .background(transitionColor, shape)
}

internal fun nextToken(): Long = System.nanoTime()

/**
 * Composition local used by [highlightable] to access the highlight controller.
 */
val LocalHighlightController: ProvidableCompositionLocal<HighlightController> = compositionLocalOf {
    error("CompositionLocal HighlightController not present")
}

/** Default base color applied to the highlight overlay when none supplied. */
private val DefaultHighlightColor = CrystalPalette.General.searchTextSelection

/** Default drawable shape for the highlight overlay. */
private val DefaultHighlightShape = islandShape
