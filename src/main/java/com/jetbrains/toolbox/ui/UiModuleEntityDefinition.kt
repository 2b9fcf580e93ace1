/*
 * Wraps one EntityType as a Koin definition function, so resolving it in any scope yields that
 * same instance.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Always returns the given EntityType, ignoring scope and parameters.
 */
internal class UiModuleEntityDefinition<T : Entity>(private val impl: EntityType<T>) : Function2<Scope, ParametersHolder, EntityType<T>> {
  /**
   * Returns the constructor's reference itself, not a copy.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<T> = impl
}
