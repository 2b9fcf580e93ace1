/*
 * Resets the shared highlighted form field state to FormFields.None when the effect that returns
 * this object leaves composition, so no field stays highlighted afterwards.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField

class HighlightedFieldDisposable(
    private val highlightedField: MutableState<HighlightedFormField>
) : DisposableEffectResult {

    override fun dispose() {
        highlightedField.value = FormFields.None
    }
}
