/*
 * Each call fetches a ProjectManager from the held Koin scope with the stored qualifier and
 * parameters factory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.project.ProjectManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.jvm.internal.Lambda

// Lazily resolves the ProjectManager from the given Koin scope.
class ProjectManagerInjector(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Lambda<Any>(0), () -> Any {
  /**
   * Lookup happens only on invocation, so a missing definition fails then; the result is typed
   * Any.
   */
  override operator fun invoke(): Any = scope.get<ProjectManager>(ProjectManager::class, qualifier, parameters)
}
