package com.intellij.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello

/**
 * An IDE that said hello on the discovery socket.
 */
data class IdeConnection(
  val connectionId: String,
  val pid: Long,
  val productCode: String,
  val toolVersion: String,
  val stationCommunicationAddress: String,
  val intelliJToolInformation: IntelliJToolInformation?,
  val supportedEndpoints: Set<String>,
) {
  /**
   * Where the IntelliJ-based IDE is installed.
   */
  data class IntelliJToolInformation(val installationDirectory: String?)

  /**
   * Whether the IDE serves the endpoint of [metaInfo].
   */
  fun supports(metaInfo: ServiceMetaInfo<*, *>): Boolean = metaInfo.endpoint in supportedEndpoints

  companion object {
    fun of(hello: IdeHello) = IdeConnection(
      connectionId = hello.connectionId,
      pid = hello.pid,
      productCode = hello.productCode,
      toolVersion = hello.toolVersion,
      stationCommunicationAddress = hello.stationCommunicationAddress,
      intelliJToolInformation = hello.installationDirectory?.let { IntelliJToolInformation(it) },
      supportedEndpoints = hello.supportedEndpoints.toSet(),
    )
  }
}
