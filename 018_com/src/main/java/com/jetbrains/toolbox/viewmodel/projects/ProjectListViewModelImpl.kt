/*
 * Builds a tool description view state from a ToolDescription. It uses the content mode and the
 * release's version, formatted with false passed. The remaining fields get an empty string, two
 * nulls and NotNeeded.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toContentMode
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

fun ToolDescription.toViewState(i18n: StateFlow<I18n>): InstalledToolViewState.ToolDescriptionViewState {
  val release = this.release()
  return InstalledToolViewState.ToolDescriptionViewState(
    this.toContentMode(i18n),
    release.getFormattedVersion(false),
    "",
    null,
    null,
    InstalledToolViewState.LocalCounterpartStatus.NotNeeded
  )
}
