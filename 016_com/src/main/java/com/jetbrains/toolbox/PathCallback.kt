/*
 * Applied to an installer, this cancels the host's current project.
 */
package com.jetbrains.toolbox

internal class PathCallback(
  private val host: ProjectCallbackHost
) : (BaseInstaller) -> Unit {
  override fun invoke(installer: BaseInstaller) {
    installer.onCancel(host.project)
  }
}
