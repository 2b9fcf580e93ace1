/*
 * Applies defaults to a ShellLaunchersKey; its one default turns licenseState off through
 * setEnabled(false).
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

object IntegrationDefaults : (ShellLaunchersKey) -> Unit {
  override fun invoke(sle: ShellLaunchersKey) = setDefaults(sle)

  fun setDefaults(sle: ShellLaunchersKey) = sle.licenseState.setEnabled(false)
}
