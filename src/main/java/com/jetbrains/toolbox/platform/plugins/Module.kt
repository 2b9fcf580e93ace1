/*
 * Declares Koin singletons for two entity types and a prevention policy provider that receives
 * every registered prevention source.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val pluginsModule = module {
  // Each EntityType binding is keyed by its companion class, so the bindings don't collide.
  single<EntityType<*>>(TypeQualifier(PluginEntity.Companion::class)) { PluginEntity }
  single<EntityType<*>>(TypeQualifier(PluginPreventer.Companion::class)) { PluginPreventer }
  single {
    PluginPreventionPolicyProvider(
      get<CoroutineScope>(),
      getAll<PluginPreventionSource>()
    )
  }
}
