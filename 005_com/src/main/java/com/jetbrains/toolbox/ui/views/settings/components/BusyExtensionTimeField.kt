/*
 * Renders a row text field for the new-environment form's minimum animation time in milliseconds.
 * The text lives in local state seeded from the initial duration, so unparsable input stays
 * visible. Only integer text reaches the model, as a duration.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Input
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class BusyExtensionTimeField(
  private val model: SettingsViewModel.Internal,
  private val time: Duration,
) : RowScope.() -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    var delay by remember {
      mutableStateOf(TextFieldValue(time.inWholeMilliseconds.toString()))
    }
    // Empty or non-integer text such as "12a" marks the field as erroneous.
    val isError = delay.text.toIntOrNull() == null
    val onValueChange = remember(model) {
      { value: TextFieldValue ->
        if (value.text != delay.text) {
          val delayValue = value.text.toIntOrNull()
          if (delayValue != null) {
            model.onNewEnvironmentFormBusyExtensionTimeChange(delayValue.toDuration(DurationUnit.MILLISECONDS))
          }
        }
        delay = value
      }
    }

    rowScope.run {
      Input(
        value = delay,
        onValueChange = onValueChange,
        label = "New environment form minimum animation time (ms)",
        isError = isError,
      )
    }
  }
}
