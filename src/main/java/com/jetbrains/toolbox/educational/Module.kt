/*
 * Registers the educational feature's components as Koin singletons, each built on first request
 * with constructor arguments resolved from the container by get(). Two protocol handlers, a
 * websocket client factory and a webserver extension are also bound to those interface types, so
 * they can be resolved by the interface as well as by their own class.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.EducationalWebsocketProgressClientFactory
import com.jetbrains.toolbox.educational.remdev.SpacelessUrlHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.WebserverExtension

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val educationalModule = module {
    // Education Protocol Handler
    single {
        EducationalProtocolHandler(get(), get(), get(), get(), get(), get(), get(), get(), get())
    }.bind<ProtocolHandler>()

    single {
        // Passes the provider's state rather than the provider, reading it once when this
        // singleton is created.
        EducationalToolManager(get(), get<AvailableToolProvider>().state, get())
    }

    single {
        EducationalToolReconfiguratorFactory(get(), get(), get())
    }

    single {
        JetBrainsAcademyPluginInstaller(get(), get(), get(), get(), get(), get())
    }

    single {
        MarketplacePluginLoader(get(), get<AvailableToolProvider>().state)
    }

    // Education Progress Manager
    single {
        EducationalProgressManager()
    }

    single {
        EducationalWebsocketProgressClientFactory(get())
    }.bind<WebsocketClientFactory>()

    single {
        EducationalWebserverExtension(get())
    }.bind<WebserverExtension>()

    // Spaceless URL protocol handler
    single {
        // Only the seventh argument is looked up by the qualifier "ideaToolManager"; all others
        // resolve by type alone.
        SpacelessUrlHandler(get(), get(), get(), get(), get(), get(), get(named("ideaToolManager")), get())
    }.bind<ProtocolHandler>()
}
