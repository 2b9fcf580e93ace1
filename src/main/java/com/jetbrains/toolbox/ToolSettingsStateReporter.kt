/*
 * Writes a settings change into a ToolSettings record: the field as given, the Boolean mapped
 * through State.of, and amount only when non-null, otherwise left untouched.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolSettings

internal class ToolSettingsStateReporter(val field: ToolSettingsField, val state: Boolean, val amount: Int?) :
  (ToolSettings) -> Unit {
  override fun invoke(settings: ToolSettings) {
    settings.field = field
    settings.state = State.of(state)
    amount?.let { settings.amount = it }
  }
}
