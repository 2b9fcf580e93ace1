/*
 * Fills a feature-usage ExtensionProject record as a successful result, copying the host, protocol
 * and action given at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class ApplicationManagerImplHandle4(private val host: String, private val protocol: String, private val action: String) : (FusFieldDescriptions.ExtensionProject) -> Unit {
  override fun invoke(project: FusFieldDescriptions.ExtensionProject) {
    project.host = host;
    project.protocol = protocol;
    project.action = action;
    project.successful = true;
  }
}
