/*
 * Holds one fixed EntityType and returns that same instance from every invocation, whatever scope
 * or parameters Koin passes.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class GatewayEntityFactory2(private val impl: EntityType<*>) : Function2<Scope, ParametersHolder, EntityType<*>> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> = impl

}
