package com.jetbrains.toolbox

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin single definition that always yields the given entity type.
class LazyCoreModuleEntity3(private val impl: EntityType<*>) : Function2<Scope, ParametersHolder, EntityType<*>> {
  /**
   * Ignores scope and parameters; every call returns the instance passed at construction.
   */
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> = this.impl
}
