package com.jetbrains.toolbox.station.comms.services

/*
 * The station's service types under the package name the older callers import; they are the types
 * of com.intellij.station.comms.services.
 */

typealias DiscoveryService = com.intellij.station.comms.services.DiscoveryService
typealias IdeConnection = com.intellij.station.comms.services.IdeConnection
typealias StationServicesClientProvider = com.intellij.station.comms.services.StationServicesClientProvider
typealias StationServicesClientToIde = com.intellij.station.comms.services.StationServicesClientToIde
typealias StationRestServiceHandler<Request, Response> = com.intellij.station.comms.services.StationRestServiceHandler<Request, Response>
typealias StationWebsocketServiceHandler<Request, Response> = com.intellij.station.comms.services.StationWebsocketServiceHandler<Request, Response>
