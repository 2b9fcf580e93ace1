/*
 * Koin module that registers PluginEntity as an EntityType, keyed by its companion class, and
 * eagerly builds PluginBridge with the internal gateway setting mapped into a Boolean flow.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.map
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val pluginsModule = module {
    single<EntityType<*>>(TypeQualifier(PluginEntity.Companion::class)) { PluginEntity }
    single(createdAtStart = true) {
        val gatewayEnabled = get<SettingsManager>().settings.map { it.internal.gateway }
        PluginBridge(get(), gatewayEnabled, get())
    }
}
