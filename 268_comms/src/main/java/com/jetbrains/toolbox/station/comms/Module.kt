package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The station: the host application that serves the handlers of this container (each bound as a
 * StationServiceRequestHandler under its endpoint), the discovery of the IDEs that connect, and
 * the client that reaches them.
 */
val stationCommunicationsModule = module {
  single { ToolboxServicesHostApplication() } bind ServicesServerHostApplication::class

  single { DefaultDiscoveryService() } bind DiscoveryService::class

  single<StationServiceRequestHandler<*, *>>(named(DiscoveryMetaInfo.endpoint)) {
    DiscoveryHandler(get<DefaultDiscoveryService>(), get())
  }

  single<StationServicesClientProvider> { ToolboxStationServicesClientProvider(get()) }
}
