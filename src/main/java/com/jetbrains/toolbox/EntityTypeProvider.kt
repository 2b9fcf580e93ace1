/*
 * Wraps one fixed EntityType as a Koin definition function that ignores the scope and parameters
 * and always returns that same instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.rhizomedb.EntityType

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EntityTypeProvider(private val impl: EntityType<*>) : (Scope, ParametersHolder) -> EntityType<*> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> = impl
}
