package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.netty.server.StationServicesServer
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * The client side of the station: calls to the endpoints of connected IDEs.
 */
val stationCommunicationsLazyModule = module {
  single { ToolboxStationServicesClientProvider(get()) } bind StationServicesClientProvider::class
}

/**
 * The station: the discovery of IDEs, its endpoint and the server that IDEs connect to, which
 * starts with the application.
 */
val stationCommunicationsModule = module {
  includes(stationCommunicationsLazyModule)
  single { DefaultDiscoveryService() } bind DiscoveryService::class
  single(named(DiscoveryMetaInfo.endpoint)) { DiscoveryHandler(get(), get()) } bind StationServiceRequestHandler::class
  single(createdAtStart = true) {
    val scope = get<CoroutineScope>()
    StationServicesServer(ToolboxServicesHostApplication(), scope).also { server ->
      scope.launch {
        try {
          server.start()
        } catch (e: Exception) {
          Logger.error(e, "The station server could not start")
        }
      }
    }
  }
}
