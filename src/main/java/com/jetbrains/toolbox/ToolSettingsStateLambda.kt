/*
 * Fills a ToolSettings usage record with the changed field, its boolean state converted through
 * State.of, and an optional amount.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolSettings
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ToolSettingsStateLambda(private val field: ToolSettingsField,
                              private val state: Boolean,
                              private val amount: Int?) : Lambda<Unit>(1), Function1<ToolSettings, Unit> {
  override fun invoke(settings: ToolSettings) {
    settings.field = field
    settings.state = State.of(state)
    // A null amount leaves the record's amount untouched instead of overwriting it.
    if (amount != null) {
      settings.amount = amount
    }
  }
}
