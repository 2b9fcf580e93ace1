/*
 * For one project, this passes a ProjectBinder for that project to ClientModule.delegateForEach.
 */
package com.jetbrains.toolbox

internal class ProjectCallback(
  private val module: ClientModule
) : (EnvUtils) -> Unit {
  override fun invoke(project: EnvUtils) {
    ClientModule.delegateForEach(module, ProjectBinder(project))
  }
}
