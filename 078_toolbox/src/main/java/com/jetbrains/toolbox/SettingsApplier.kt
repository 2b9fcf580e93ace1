/*
 * Removes from the given settings the section selected by the project entry's count, read at apply
 * time.
 */
package com.jetbrains.toolbox

internal class SettingsApplier(private val context: ProjectEntry): (Settings) -> Unit {
  override fun invoke(settings: Settings) {
    this.applyTo(settings)
  }
  fun applyTo(settings: Settings) {
    settings.removeSection(context.getEntry().count)
  }
}
