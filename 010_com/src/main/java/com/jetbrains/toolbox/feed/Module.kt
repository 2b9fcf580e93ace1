/*
 * Registers the feed layer's singletons in a Koin module, each built once on first lookup with
 * constructor arguments resolved by type. Several are also bound to an interface, so callers can
 * request FeedDownloader, FeedFilterManager, RemoteApplicationsAccess or FeedProvider instead of
 * the concrete class.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.manager.FeedProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

internal val feedModule: Module = module {

    single {
        ApplicationFeedDownloader(
            get(), get(),
            get(), get(),
            get()
        )
    } bind FeedDownloader::class

    single {
        ApplicationFeedJSONLoader(
            get(),
            get(),
            get()
        )
    }

    single { FeedFilterManagerImpl() } bind FeedFilterManager::class

    single {
        // The first argument resolves only by the "userId" qualifier, so a definition registered
        // under that name must exist.
        FeedLocationProvider(
            get(named("userId")),
            get(),
            get(),
            get(),
            get()
        )
    }

    single {
        LinkUpdater(
            get(),
            get()
        )
    }

    single {
        // getAll() passes every registered definition of the expected type as a list.
        RemoteApplications(
            get(), get(), getAll(),
            get(), get(),
            get(), get(), get(),
            get(), get(), get()
        )
    } bind RemoteApplicationsAccess::class

    single {
        // The feed comes from the RemoteApplications singleton above, through its
        // RemoteApplicationsAccess binding.
        FeedProviderImpl(
            get<RemoteApplicationsAccess>().remoteFeed,
            get()
        )
    } bind FeedProvider::class

    single {
        // The template is passed to dumpCapabilities before it is wrapped in Capabilities.
        getToolboxAppCapabilitiesTemplate().also { capabilities ->
            dumpCapabilities(capabilities)
        }.let { Capabilities(it) }
    }
}
