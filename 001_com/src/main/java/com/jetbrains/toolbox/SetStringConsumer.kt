/*
 * Sets its fixed string as an OptionsFile's marker line, and can be used directly as a function
 * value.
 */
package com.jetbrains.toolbox

internal class SetStringConsumer(
  private val value: String
) : (OptionsFile) -> Unit {
  override operator fun invoke(optionsFile: OptionsFile) {
    applyTo(optionsFile)
  }

  fun applyTo(optionsFile: OptionsFile) {
    optionsFile.setMarkerLine(value)
  }
}
