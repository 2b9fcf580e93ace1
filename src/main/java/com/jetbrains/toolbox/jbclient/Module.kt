/*
 * Registers the JetBrains Client services with Koin, each as a single instance. They cover build
 * info, an install directory under the Toolbox data location, the tool counterpart manager and the
 * client manager. They also cover protocol handling, log collection, uninstall handling, the
 * client-link connection handles and the station request handlers for IDE updates and recent
 * projects. Several singletons are bound to extra interfaces, so lookups by AvailableToolSource,
 * ToolUninstallHandler, ToolSpecificLogCollector, ProtocolHandler or WebsocketClientFactory also
 * resolve them.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.recents.RecentProjectsMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManagerImpl
import com.jetbrains.toolbox.jbclient.clientLink.websocket.ClientLinkWebsocketClientFactory
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The JetBrains Client (the thin client of remote development and Code With Me): its builds, where
 * it is installed, the connections to it, its protocol links and the IDE update and recent-project
 * services the station serves to the IDEs.
 */
val jbClientModule = module {
  single<ClientBuildInfoProvider> { ClientBuildInfoProviderImpl(get(), get(), get(), get()) }
  single<ClientInstallPathProvider> {
    // The install directory is the "jbclient" subdirectory of the Toolbox data location, resolved
    // once when this single is first created.
    ClientInstallPathProviderImpl(get<WellKnownPaths>().toolboxDataLocation.resolve("jbclient"))
  }
  single { IntelliJToolCounterpartManager(get(), get()) } bind ToolCounterpartManager::class
  // The qualified definition just resolves the concrete single, so the plain
  // ToolCounterpartManager binding and the "ideaToolManager" qualifier give the same
  // IntelliJToolCounterpartManager instance.
  single<ToolCounterpartManager>(named("ideaToolManager")) { get<IntelliJToolCounterpartManager>() }
  single<JBClientManager> { JBClientManagerImpl(get(), get(), get(), get()) }
  single { AvailableJBClientSource() } bind AvailableToolSource::class
  single { JBClientDataUninstallHandler(get()) } bind ToolUninstallHandler::class
  single { JBClientLogCollector(get(), get(), get(), get()) } bind ToolSpecificLogCollector::class
  // One JBClientProtocolHandler instance serves both CodeWithMeJoinService and ProtocolHandler; it
  // is handed the I18nManager's state rather than the manager itself.
  single {
    JBClientProtocolHandler(get(), get(), get(), get(), get(), get(), get<I18nManager>().state, get())
  } binds arrayOf(CodeWithMeJoinService::class, ProtocolHandler::class)
  single { EnterpriseCodeWithMeSessionProvider(get(), get(), get(), get(), get()) }
  single { JBClientConnectionHandleManagerImpl(get(), get(), get(), get(named("log-dir")), get(), get()) } bind JBClientConnectionHandleManager::class
  // The factory resolves JBClientConnectionHandleManagerImpl by its concrete class, so it shares
  // the very instance bound to JBClientConnectionHandleManager above.
  single { ClientLinkWebsocketClientFactory(get<JBClientConnectionHandleManagerImpl>()) } bind WebsocketClientFactory::class

  // Station request handlers are registered under their service's endpoint name as the qualifier,
  // with the wildcard handler type, so each one is found by its endpoint.
  single<StationServiceRequestHandler<*, *>>(named(IdeUpdatesMetaInfo.endpoint)) { IdeUpdatesHandler(get(), get()) }
  single { RecentProjectActionsRunner(get(), get(), get()) }
  single<StationServiceRequestHandler<*, *>>(named(RecentProjectsMetaInfo.endpoint)) {
    RecentProjectsHandler(get(), get(), get(), get(), get(), get(), get(), get())
  }
}
