/*
 * Registers two Koin singletons: the MCP station request handler and the
 * IntellijTransientClientApplication entity type.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.intellij.station.comms.services.DiscoveryService
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val mcpStationCommsServer: Module = module {
  // Named by the endpoint so several request handlers can coexist, and also bound to
  // StationServiceRequestHandler so lookups by that interface find it; its three dependencies
  // resolve from the same Koin graph.
  single(named(McpServerMetaInfo.endpoint)) { McpServerHandler(get<SettingsManager>(), get<OSIntegrationManager>(), get<DiscoveryService>()) } bind StationServiceRequestHandler::class
  // Entity types are registered under their companion type so that each one gets its own slot
  single<EntityType<*>>(TypeQualifier(IntellijTransientClientApplication.Companion::class)) { IntellijTransientClientApplication }
}
