/*
 * As a (ExtensionProject) -> Unit function, fills an ExtensionProject record's host, protocol and
 * action from the constructor and marks it unsuccessful.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

internal class HandleFailedProjectWithHost(
	val host: String,
	val protocol: String,
	val action: String
) : (ExtensionProject) -> Unit {
  override fun invoke(it: ExtensionProject) {
    it.host = host
    it.protocol = protocol
    it.action = action
    it.successful = false
  }
}
