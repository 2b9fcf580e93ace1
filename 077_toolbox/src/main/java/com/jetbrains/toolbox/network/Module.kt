/*
 * Declares the Koin singletons of the network layer, each created on its first lookup and then
 * shared, with constructor arguments resolved by type from the container. The built-in HTTP server
 * starts when it is first requested. Its address is exposed through a factory function instead of
 * a fixed value.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.ServerAddress
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val networkModule =
    module {
      single { UntrustedCertificateHandlerImpl() } bind UntrustedCertificateHandler::class
      single { CertificateManagerImpl(get(), get(named("cacerts")), get()) } bind CertificateManager::class
      single {
        DownloadManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
      } bind DownloadManager::class

      // When proxy credentials are needed, the authenticator posts a ProxyCredentialsRequired
      // event for the UI.
      single { ProxyAuthenticator(get()) { credentials -> get<UIGlobalState>().events.tryEmit(UIEvent.ProxyCredentialsRequired(credentials)) } }
      // Starts the server with one handshake handler for each registered WebsocketClientFactory.
      single { BuiltInServerImpl.start(getAll<WebsocketClientFactory>().map { WebSocketHandshakeHandler(it) }) } bind BuiltInServer::class
      // Reading the address inside the lambda resolves the server on each call, starting it if it
      // is not yet running.
      single<() -> ServerAddress> {
        {
          val builtInServer = get<BuiltInServer>()
          ServerAddress(builtInServer.address.hostAddress, builtInServer.port)
        }
      }
    }
