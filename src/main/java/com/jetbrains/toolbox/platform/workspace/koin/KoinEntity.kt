package com.jetbrains.toolbox.platform.workspace.koin

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/**
 * Registers an entity type with the store: every type is bound as EntityType<*> under its own
 * class as qualifier, so getAll<EntityType<*>>() hands them all to the kernel.
 */
inline fun <reified T : EntityType<*>> Module.entity(type: T) {
  single<EntityType<*>>(qualifier = TypeQualifier(T::class)) { type }
}
