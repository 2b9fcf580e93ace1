package com.jetbrains.toolbox.platform.environments.koin

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.environments.EnvironmentEntity
import com.jetbrains.toolbox.platform.environments.ProviderEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/**
 * The environment providers and their environments, as entity types of the store.
 */
val platformEnvironmentsModule = module {
  single<EntityType<*>>(TypeQualifier(ProviderEntity.Companion::class)) { ProviderEntity }
  single<EntityType<*>>(TypeQualifier(EnvironmentEntity.Companion::class)) { EnvironmentEntity }
}
