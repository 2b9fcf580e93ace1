/*
 * Wires plugin autoupdating into Koin. Both vetoers are registered as singletons under the shared
 * PluginAutoupdateVetoer type. A named worker then launches a coroutine that resolves its
 * dependencies and hands them to pluginAutoupdateWorker.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import kotlinx.coroutines.launch
import org.koin.dsl.bind
import org.koin.dsl.module

val gatewayAutoupdateModule = module {
    // The bind makes this singleton visible to getAll below, not only under its own class.
    single { ActiveConnectionsPluginAutoupdateVetoer(get()) } bind PluginAutoupdateVetoer::class

    single { ActiveScreenPluginAutoupdateVetoer(get()) } bind PluginAutoupdateVetoer::class

    worker("gatewayAutoupdateWorker"){
        launch {
            val settingsManager = koinScope.get<SettingsManager>()
            val pluginManager = koinScope.get<PluginManager>()
            // Collects every definition bound to PluginAutoupdateVetoer, including the two
            // registered above.
            val vetoers = koinScope.getAll<PluginAutoupdateVetoer>()


            pluginAutoupdateWorker(settingsManager, pluginManager, vetoers)
        }

    }
}
