/*
 * Returns the same EntityType given at construction on every invocation, ignoring the Koin scope
 * and parameters.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.EntityType

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class UiAltEntityFactory(private val impl: EntityType<*>) : (Scope, ParametersHolder) -> EntityType<*> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> {
    return impl
  }
}
