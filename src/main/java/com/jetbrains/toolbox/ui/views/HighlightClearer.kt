package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.decorations.HighlightTarget

// Clears the highlighted element when the effect leaves the composition
class HighlightClearer(
    private val highlightedElement: MutableState<HighlightTarget?>,
) : DisposableEffectResult {
    /**
     * Resetting to null on disposal leaves no element highlighted once this effect is gone.
     */
    override fun dispose() {
        highlightedElement.value = null
    }
}
