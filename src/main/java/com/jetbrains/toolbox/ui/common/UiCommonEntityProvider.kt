/*
 * Implements a Koin definition function that ignores the scope and parameters and returns the
 * entity type given at construction.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class UiCommonEntityProvider(private val impl: EntityType<*>) : Function2<Scope, ParametersHolder, EntityType<*>> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> = impl

}
