package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import java.net.UnixDomainSocketAddress

/**
 * The application that hosts the station server: where it listens and which handler serves each
 * endpoint.
 */
interface ServicesServerHostApplication {
  val knownEndpoints: List<String>

  fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?

  fun getBindAddress(): UnixDomainSocketAddress

  /**
   * A second address the server also listens on, or null.
   */
  fun getAdditionalLinkAddress(): UnixDomainSocketAddress?
}
