/*
 * Disposal result that resets the shared highlight target when its DisposableEffect leaves
 * composition.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.decorations.HighlightTarget

private class HighlightClearEffect(
    private val highlightedField: MutableState<HighlightTarget?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Writing null notifies every reader of this shared state.
        highlightedField.value = null
    }
}
