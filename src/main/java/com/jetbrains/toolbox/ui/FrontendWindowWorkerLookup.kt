/*
 * Resolves a FrontendWindowWorker from the Koin scope on each invocation, using the stored
 * optional qualifier and the lazily supplied parameters.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class FrontendWindowWorkerLookup(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : () -> FrontendWindowWorker {
  override fun invoke(): FrontendWindowWorker {
    return scope.get(qualifier, parameters)
  }
}
