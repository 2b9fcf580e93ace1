/*
 * Passes the stored enabled flag and label to Settings.setFlag.
 */
package com.jetbrains.toolbox

internal class FlagNameWriter(val enabled : Boolean, val label : String) : (Settings) -> Unit {
  override fun invoke(p1 : Settings) {
    p1.setFlag(enabled, label)
  }
}
