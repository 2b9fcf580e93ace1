package com.jetbrains.toolbox.ui.components.gateway.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.UiComponents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The components plugins build their pages from, as the app's Compose pages draw them.
 */
class ComposableUiComponents : UiComponents {
  override fun <T> combobox(
    labelText: LocalizableString,
    items: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    dependency: MutableStateFlow<T>,
  ): ComboBoxField<T> = ComboBoxField(MutableStateFlow(ComboBoxField.Label(labelText)), items, dependency)
}
