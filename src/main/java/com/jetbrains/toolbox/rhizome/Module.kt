/*
 * Registers each Rhizome entity type with Koin as a singleton EntityType. Each binding is
 * qualified by its companion class, so the two bindings of the same type stay distinct.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val rhizomeModule = module {
    single<EntityType<*>>(qualifier = TypeQualifier(KitchenSinkTodoEntity.Companion::class)) { KitchenSinkTodoEntity }
    single<EntityType<*>>(qualifier = TypeQualifier(Retractor.Companion::class)) { Retractor }
}
