package org.jetbrains.crystal.animations

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.MutableState
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.toSize
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.decorations.HighlightTarget

// Records the element's size once it is laid out and lets it be brought into view while [enabled].
fun Modifier.land(enabled: Boolean): Modifier = composed {
    val requester = remember { BringIntoViewRequester() } // requester that has to be called
    val size = remember { mutableStateOf(Rect.Zero)} // size of the element
    val scrollableRect = LocalVerticalScrollableRect.current
    val density = LocalDensity.current

    // Keyed on size too: the first run sees Rect.Zero, and it runs again once the element has been
    // measured.
    LaunchedEffect(enabled, size.value) {
        landEffect(enabled, density, requester, size, scrollableRect)
    }

    bringIntoViewRequester(requester).onGloballyPositioned { coordinates ->
        if (size.value == Rect.Zero) {
            size.value = coordinates.size.toSize().toRect()
        }
    }
}

fun Modifier.highlight(enabled: Boolean, delayMillis: Int = 500, highlightColor: ThemeColor = CrystalPalette.General.hover): Modifier = composed {
    val colorNotThemed = highlightColor.current
    val animationPlayedState = remember { mutableStateOf(false)}
    // Target alpha is 0 when disabled or already played, otherwise the color's own alpha; changes
    // animate linearly over 2000 ms after delayMillis.
    val landedColor by animateFloatAsState(if(!enabled || animationPlayedState.value) 0f else colorNotThemed.alpha, animationSpec = tween(durationMillis = 2000, delayMillis = delayMillis, easing = LinearEasing))

    LaunchedEffect(enabled) {
        highlightEffect(enabled, animationPlayedState)
    }

    background(colorNotThemed.copy(alpha = landedColor))
}

/**
 * The default has a null id, so no highlightable element matches it.
 */
val LocalHighlightedElement: ProvidableCompositionLocal<HighlightedElement> =
    compositionLocalOf { HighlightedElement(null, true) }


// Lands and highlights the element when it is the current highlighted element; the highlight is consumed after the first match.
fun Modifier.highlightable(id: HighlightTarget, highlightColor: ThemeColor = CrystalPalette.General.hover): Modifier = composed {
    val highlightedElement = LocalHighlightedElement.current
    // Captured on first composition, so clearing the shared flag below does not switch off this
    // element's own landing and highlight.
    val highlightedElementEnabled = remember { mutableStateOf(highlightedElement.enabled) }
    if (highlightedElement.id == id) {
        highlightedElement.enabled = false
        return@composed land(highlightedElementEnabled.value)
            .highlight(highlightedElementEnabled.value, highlightColor = highlightColor)
    } else {
        this
    }
}

/**
 * The element to land on and highlight: the one whose id equals [id]. [enabled] turns false once
 * an element has taken it, so it highlights only once.
 */
class HighlightedElement(val id: HighlightTarget?, var enabled: Boolean = true)

/**
 * Brings the element into view once it is measured, while [enabled].
 */
private suspend fun landEffect(
    enabled: Boolean,
    density: Density,
    requester: BringIntoViewRequester,
    size: MutableState<Rect>,
    scrollableRect: Rect,
) {
    if (!enabled || size.value == Rect.Zero) return
    // Inside a scrollable area the element is scrolled to, with one unit of space around it.
    if (scrollableRect != Rect.Zero) {
        val margin = with(density) { 1.unit.toPx() }
        requester.bringIntoView(size.value.inflate(margin))
    } else {
        requester.bringIntoView(size.value)
    }
}

/**
 * Marks the highlight as played once it starts, so its color fades out.
 */
private fun highlightEffect(enabled: Boolean, animationPlayedState: MutableState<Boolean>) {
    if (enabled) animationPlayedState.value = true
}
