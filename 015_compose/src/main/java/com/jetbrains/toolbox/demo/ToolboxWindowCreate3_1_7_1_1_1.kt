/*
 * Turns off the proxy by setting its type to disabled on the given settings.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings

private object ToolboxWindowCreate3_1_7_1_1_1 : (SelfSettings) -> Unit {

  override fun invoke(it: SelfSettings) {
    it.proxy.type = ProxyType.DISABLED
  }
}
