/*
 * Copies the accessToken of the AuthSession it was built with into a ShellLaunchersKey's
 * jetbrainsAccount. invoke and applyTo behave the same, so the object can be passed as a plain
 * function.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AuthSession
import com.jetbrains.toolbox.model.ShellLaunchersKey

internal class ResultForwarder(
  private val source: AuthSession
) : (ShellLaunchersKey) -> Unit {
  override operator fun invoke(shellLaunchersKey: ShellLaunchersKey) {
    applyTo(shellLaunchersKey)
  }

  fun applyTo(shellLaunchersKey: ShellLaunchersKey) {
    shellLaunchersKey.jetbrainsAccount.setValue(source.accessToken)
  }
}
