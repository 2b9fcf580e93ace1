/*
 * On each invocation, resolves a ProjectManager from the captured Koin scope using the stored
 * qualifier and parameters, and returns it typed as Any?.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.project.ProjectManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ProjectManagerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
  override fun invoke(): Any? {
    return scope.get<ProjectManager>(ProjectManager::class, qualifier, parameters)
  }
}
