/*
 * Two composed modifiers that animate an element's arrival on screen. land records the element's
 * first measured size and launches landEffect with a bring-into-view requester, the density and
 * the enclosing scrollable rect. highlight tints the background with HOVER_BACKGROUND and animates
 * that tint's alpha, handing its landedState to highlightEffect, the only code here that can
 * change it.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.toSize
import org.jetbrains.crystal.HOVER_BACKGROUND
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * composed gives each use site its own remembered requester and rect state.
 */
fun Modifier.land(enabled: Boolean): Modifier = composed {
    val relocationRequester = remember { BringIntoViewRequester() }
    // Rect.Zero marks "not measured yet"; the stored rect sits at the origin with the local size,
    // e.g. 200x40 px gives Rect(0, 0, 200, 40).
    val rectState = remember { mutableStateOf(Rect.Zero) }

    val scrollableRect = LocalVerticalScrollableRect.current
    val density = LocalDensity.current

    // Keying on rectState.value restarts the effect once the first size arrives, so it runs first
    // with Rect.Zero, then with the measured rect.
    LaunchedEffect(enabled, rectState.value) {
        landEffect(
            enabled = enabled,
            density = density,
            relocationRequester = relocationRequester,
            rectState = rectState,
            scrollableRect = scrollableRect,
        )
    }

    bringIntoViewRequester(relocationRequester)
        .onGloballyPositioned {
            // Only the first measured size is recorded
            if (rectState.value == Rect.Zero) {
                rectState.value = it.size.toSize().toRect()
            }
        }
}


fun Modifier.highlight(enabled: Boolean, delayMillis: Int = 500): Modifier = composed {
    val landedState = remember { mutableStateOf(false) }

    // Enabled and not yet landed gives 1f; once landedState turns true the target drops to 0f and
    // the tint fades out.
    val alphaTarget = if (enabled && !landedState.value) 1f else 0f

    // Each change of target waits delayMillis (500 by default), then moves linearly over 2000 ms.
    val alphaState = animateFloatAsState(
        alphaTarget,
        animationSpec = tween(
            durationMillis = 2000,
            delayMillis = delayMillis,
            easing = LinearEasing
        ),
    )

    // Keyed only on enabled; landedState is remembered and is not reset here when enabled toggles.
    LaunchedEffect(enabled) {
        highlightEffect(
            enabled = enabled,
            landedState = landedState,
        )
    }

    this.background(HOVER_BACKGROUND.current.copy(alpha = alphaState.value))
}
