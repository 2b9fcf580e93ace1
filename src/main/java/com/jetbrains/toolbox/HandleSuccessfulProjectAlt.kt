package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject

/**
 * Marks an ExtensionProject record as successful, copying the host, protocol and action given at
 * construction into it.
 */
class HandleSuccessfulProjectAlt(
  private val host: String,
  private val protocol: String,
  private val action: String
) {
    operator fun invoke(project: ExtensionProject) {
        project.host = host
        project.protocol = protocol
        project.action = action
        project.successful = true
    }
}
