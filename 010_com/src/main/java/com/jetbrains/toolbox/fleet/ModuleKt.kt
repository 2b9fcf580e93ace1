/*
 * Koin module wiring the Fleet services. The counterpart manager is registered as a
 * ToolCounterpartManager under a name that FleetProtocolHandler requests for its second argument,
 * and both managers read the AvailableToolProvider state flow.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val fleetModule: Module = module {
  // The qualifier string must equal the one requested below, or Koin cannot resolve the handler's
  // dependency.
  single<ToolCounterpartManager>(named("fleetToolManager")) {
    FleetToolCounterpartManager(
      toolManager = get(),
      availableTools = get<AvailableToolProvider>().state,
    )
  }
  single {
    FleetManager(
      toolManager = get(),
      availableTools = get<AvailableToolProvider>().state
    )
  }
  // bind also exposes this singleton as ProtocolHandler.
  single {
    FleetProtocolHandler(
      get(),
      get(named("fleetToolManager")),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
    )
  } bind ProtocolHandler::class
}
