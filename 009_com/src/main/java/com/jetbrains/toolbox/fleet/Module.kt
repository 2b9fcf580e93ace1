/*
 * Registers Fleet singletons in a Koin module. FleetManager reads the available-tools state from
 * AvailableToolProvider, and FleetProtocolHandler receives that manager along with shared
 * services.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import name.kropp.kotlinx.gettext.I18n
import org.koin.dsl.bind
import org.koin.dsl.module

val fleetModule = module {
    // No count is passed, so FleetManager keeps its default of five automatic builds.
    single { FleetManager(get<ToolManager>(), get<AvailableToolProvider>().state) }
    // bind also registers this instance under ProtocolHandler, so lookups by that type resolve to
    // the same singleton.
    single {
        FleetProtocolHandler(
            get<ToolManager>(),
            get<ToolLauncher>(),
            get<Notifications>(),
            get<UIGlobalState>(),
            get<FleetManager>(),
            get<OSIntegrationManager>(),
            get<I18n>(),
        )
    } bind(ProtocolHandler::class)
}
