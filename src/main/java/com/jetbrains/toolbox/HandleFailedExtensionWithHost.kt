/*
 * As a (Extension) -> Unit function, sets an Extension record's host and marks it unsuccessful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

internal class HandleFailedExtensionWithHost(val host: String) : (Extension) -> Unit {
  override fun invoke(it: Extension) {
    it.host = host
    it.successful = false
  }
}
