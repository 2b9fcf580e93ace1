package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.components.form.FormFields

/**
 * Resetting to FormFields.None keeps a stale highlight from carrying into later readers of this
 * state.
 */
class HighlightedFieldDisposable(
    private val highlightedField: MutableState<FormFields>
): DisposableEffectResult {
    // Clears the highlight once the effect leaves the composition.
    override fun dispose() {
        highlightedField.value = FormFields.None
    }
}
