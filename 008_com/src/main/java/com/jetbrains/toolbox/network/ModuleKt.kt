/*
 * Registers the networking singletons in a Koin module: the user header contributor, certificate
 * handling, downloads, proxy authentication, the built-in HTTP server and a server-address
 * factory. Each factory resolves its dependencies from the Koin scope by type through get or
 * getAll. The proxy authenticator reports missing credentials by emitting a UI event.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.ServerAddress
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory

import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * With createdAtStart = false, these singletons are built when first requested rather than when
 * Koin starts.
 */
val networkModule = module(createdAtStart = false) {
  registerNetworkDefinitions()
}

/**
 * Registers all networking definitions.
 */
private fun Module.registerNetworkDefinitions() {
  singleOf(::UserProvidedCustomHeaderContributor)
    .bind<CustomHeaderContributor>()

  single { createUntrustedCertificateHandler() }
    .bind<UntrustedCertificateHandler>()

  single { createCertificateManager() }
    .bind<CertificateManager>()

  single { createDownloadManager() }
    .bind<DownloadManager>()

  single { createProxyAuthenticator() }

  single { createBuiltInServer() }
    .bind<BuiltInServer>()

  single { createServerAddressFactory() }

}

/**
 * tryEmit does not suspend, so the callback can be called from non-coroutine code; its result is
 * ignored.
 */
private val notifyProxyCredentialsRequired: Scope.(String) -> Unit = {
  get<UIGlobalState>().events.tryEmit(UIEvent.ProxyCredentialsRequired(it))
}

private fun Scope.createUntrustedCertificateHandler() = UntrustedCertificateHandlerImpl()

/**
 * Only the second argument uses the "cacerts" qualifier; the others resolve by type alone.
 */
private fun Scope.createCertificateManager() = CertificateManagerImpl(
  get(),
  get(named("cacerts")),
  get(),
)

/**
 * The fourth argument uses getAll, so it receives every registered instance of its type rather
 * than a single one.
 */
private fun Scope.createDownloadManager() = DownloadManagerImpl(
  this@createDownloadManager.get(),
  get(),
  get(),
  getAll(),
  get(),
  get(),
  get(),
  get()
)

private fun Scope.createProxyAuthenticator() = ProxyAuthenticator(
  this@createProxyAuthenticator.get()
) { this@createProxyAuthenticator.notifyProxyCredentialsRequired(it) }

/**
 * Each WebsocketClientFactory gets its own handshake handler; with none registered, the server
 * starts with an empty list.
 */
private fun Scope.createBuiltInServer() = BuiltInServerImpl.start(
  getAll<WebsocketClientFactory>().map { WebSocketHandshakeHandler(it) }
)

// The server is looked up each time the factory is invoked
private fun Scope.createServerAddressFactory() = {
  get<BuiltInServer>().run {
    // The host comes from the server's bound address, paired with its current port.
    ServerAddress(address.hostAddress, port)
  }
}
