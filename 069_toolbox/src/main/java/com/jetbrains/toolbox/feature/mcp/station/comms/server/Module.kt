/*
 * Registers McpServerHandler as a Koin singleton, qualified by the MCP endpoint name and bound as
 * a StationServiceRequestHandler.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.feature.mcp.station.comms.McpServerMetaInfo
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val mcpStationCommsServer = module {
  single(named(McpServerMetaInfo.endpoint)) {
    McpServerHandler()
  } bind StationServiceRequestHandler::class
}
