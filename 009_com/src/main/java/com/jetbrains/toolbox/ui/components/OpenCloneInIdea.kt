/*
 * Starts a tool process with the default parameters, their argument list extended by one checkout
 * link that asks the IDE to clone the project's remote repository using Git.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters

private fun openCloneInIdea(
  toolLauncher: ProcessLauncher,
  defaultParameters: ToolParameters,
  project: RemoteProject,
) {
  toolLauncher.launch(
    defaultParameters.copy(
      arguments = defaultParameters.arguments + "jetbrains://idea/checkout/git?checkout.repo=${project.remoteUrl}&idea.required.plugins.id=Git4Idea"
    )
  )
}
