package com.jetbrains.toolbox.enterprise.notifications

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.StationServicesClientProvider
import com.intellij.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path.Companion.toPath

/**
 * Finds the running IDE of an installed tool among the IDEs connected to the station, and gives a
 * client to it.
 */
class EnterpriseStationCommsClientProvider(
  private val discoveryService: DiscoveryService,
  private val clientProvider: StationServicesClientProvider,
) {
  /**
   * A client to the connected IDE installed in [toolInstance]'s directory that serves the endpoint
   * of [metaInfo]; null when no such IDE is connected now.
   */
  fun provideConnection(toolInstance: ToolInstance, metaInfo: ServiceMetaInfo<*, *>): StationServicesClientToIde? {
    val connection = discoveryService.connectionsFlow.value.firstOrNull {
      it.supports(metaInfo) &&
        it.intelliJToolInformation?.installationDirectory?.toPath() == toolInstance.channel.installationDirectory
    } ?: return null
    return clientProvider.clientFor(connection)
  }
}
