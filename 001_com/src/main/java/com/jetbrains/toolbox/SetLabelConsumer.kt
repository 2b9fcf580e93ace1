/*
 * Stores a fixed non-null string in a ShellLaunchersKey's jetbrainsAccount. It serves as a
 * (ShellLaunchersKey) -> Unit whose invoke just delegates to applyTo.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ShellLaunchersKey

internal class SetLabelConsumer(
  private val value: String
) : (ShellLaunchersKey) -> Unit {
  override operator fun invoke(shellLaunchersKey: ShellLaunchersKey) {
    applyTo(shellLaunchersKey)
  }

  fun applyTo(shellLaunchersKey: ShellLaunchersKey) {
    shellLaunchersKey.jetbrainsAccount.setValue(value)
  }
}
