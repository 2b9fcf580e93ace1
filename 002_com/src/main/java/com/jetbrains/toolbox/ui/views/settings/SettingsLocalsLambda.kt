/*
 * Renders the gateway-aware settings list inside composition locals that expose the current
 * highlighted form field and a fixed input event delay of 400 to everything beneath it.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.form.LocalHighlightedFormField
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.LocalOnInputEventDelay

internal class SettingsLocalsLambda(
    private val highlightedFormFieldState: MutableState<HighlightedFormField>,
    private val model: SettingsViewModel,
    private val selfUpdateModel: SelfUpdateViewModel,
    private val highlightedField: MutableState<FormFields>
): @Composable() () -> Unit {
    @Composable
    override fun invoke() {
      // Reading the state's value during composition subscribes this lambda to it, so a newly
      // highlighted field recomposes the block and descendants reading LocalHighlightedFormField
      // see the current one.
      CompositionLocalProvider(LocalHighlightedFormField.provides(highlightedFormFieldState.value), LocalOnInputEventDelay.provides(400L)) {
        GatewayAwareAppSettingsList(model, selfUpdateModel, highlightedField)
      }
   }
}
