/*
 * Applied to an installer, this calls onRemove with the constructor's project.
 */
package com.jetbrains.toolbox

internal class ProjectBinder(
  private val project: EnvUtils
) : (BaseInstaller) -> Unit {
  override fun invoke(installer: BaseInstaller) {
    installer.onRemove(project)
  }
}
