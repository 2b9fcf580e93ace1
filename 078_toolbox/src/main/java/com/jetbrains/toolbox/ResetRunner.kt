/*
 * Stateless singleton that calls clearChannel on the Settings it is given.
 */
package com.jetbrains.toolbox

internal object ResetRunner : (Settings) -> Unit {
  override fun invoke(p1 : Settings) {
    p1.clearChannel()
  }
}
