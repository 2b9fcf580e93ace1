/*
 * Hands the settings item's properties, cast to fN, to the node under the first stored key.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class PayloadWriter(private val settingsItem: SettingsItem) : (fR) -> Unit {

  override fun invoke(node: fR) {
    node.a(keys[0], settingsItem.properties as fN);
  }

  companion object {
    private val keys = arrayOf("", "")
  }
}
