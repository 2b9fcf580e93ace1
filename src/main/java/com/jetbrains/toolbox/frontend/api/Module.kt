/*
 * Registers the dialog and settings entity types in Koin as EntityType singletons, each qualified
 * by its own companion class so the two bindings of the same type stay distinct.
 */
package com.jetbrains.toolbox.frontend.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val frontendApiModule = module {
  single<EntityType<*>>(TypeQualifier(FrontendDialogEntity.Companion::class)) { FrontendDialogEntity.Companion }
  single<EntityType<*>>(TypeQualifier(FrontendSettingsEntity.Companion::class)) { FrontendSettingsEntity.Companion }
}
