/*
 * Function object that writes its stored value through Settings.setString.
 */
package com.jetbrains.toolbox

internal class NameWriter(val value: String) : (Settings) -> Unit {
  override fun invoke(p1 : Settings) {
    p1.setString(value)
  }
}
