/*
 * Wraps one entity type as a Koin-style factory that returns that same instance whatever scope or
 * parameters are passed.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ConstantEntityProvider(private val impl: EntityType<*>) :
    (Scope, ParametersHolder) -> EntityType<*> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> {
        return impl
    }
}
