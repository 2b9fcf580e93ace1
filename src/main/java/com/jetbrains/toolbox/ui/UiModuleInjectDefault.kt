/*
 * Resolves a FrontendWindowWorker from a Koin scope on demand, acting as a no-argument provider
 * function.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class UiModuleInjectDefault(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : Function0<FrontendWindowWorker> {
  /**
   * Each call repeats the scope lookup with the stored qualifier and parameters, either of which
   * may be null.
   */
  override fun invoke(): FrontendWindowWorker = scope.get(FrontendWindowWorker::class, qualifier, parameters)
}
