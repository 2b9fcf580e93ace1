/*
 * Wires the network layer's singletons into a Koin module: custom header contributors feed the
 * download manager, which resolves auth interceptors lazily, and the built-in server starts with
 * one handshake handler per websocket client factory.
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
import org.koin.dsl.binds
import org.koin.dsl.module

val networkModule = module {
    single { UserProvidedCustomHeaderContributor(get()) } bind CustomHeaderContributor::class

    single { UntrustedCertificateHandlerImpl() } bind UntrustedCertificateHandler::class

    single { CertificateManagerImpl(get(), get(named("cacerts")), get()) } bind CertificateManager::class

    single {
        // The trailing lambda defers getAll<AuthInterceptor>() until the manager invokes it, so
        // interceptors are resolved when called, not at construction.
        DownloadManagerImpl(get(), get(), get(), getAll<CustomHeaderContributor>(), get(), get(), get(), get()) { getAll<AuthInterceptor>() }
    } binds arrayOf(DownloadManager::class, BasicDownloadManager::class)

    single {
        // The callback uses tryEmit, which never suspends, so requesting proxy credentials doesn't
        // block the caller.
        ProxyAuthenticator(get()) { proxyData ->
            get<UIGlobalState>().events.tryEmit(UIEvent.ProxyCredentialsRequired(proxyData))
        }
    }

    single {
        val handlers = getAll<WebsocketClientFactory>().map { WebSocketHandshakeHandler(it) }
        // Koin singles are created on first resolution, so the server starts the first time
        // BuiltInServer is requested.
        BuiltInServerImpl.start(handlers)
    } bind BuiltInServer::class

    // Looks up the running server each time the address is requested.
    single<() -> ServerAddress> {
        {
            get<BuiltInServer>().run {
                ServerAddress(address.hostAddress, port)
            }
        }
    }
}
