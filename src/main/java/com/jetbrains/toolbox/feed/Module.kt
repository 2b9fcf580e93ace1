/*
 * Declares the Koin module that wires the feed layer's singletons, resolving most constructor
 * arguments by type with get(). RemoteApplications is registered once and exposed under extra
 * interfaces, which FeedProvider then resolves.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.manager.FeedProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val feedModule = module {
    single<FeedDownloader> {
        ApplicationFeedDownloader(
            get(), get(), get(), get(), get()
        )
    }

    // Second downloader under the "jbclient" qualifier: it is only resolved when asked for by that
    // name, while unqualified lookups get the one above.
    single<FeedDownloader>(named("jbclient")) {
        ApplicationFeedDownloader(
            get(), get(), get(), get(), get()
        )
    }

    single<ApplicationFeedJSONLoader> {
        ApplicationFeedJSONLoader(
            get(), get(), get()
        )
    }

    single<FeedFilterManager> { FeedFilterManagerImpl() }

    single<FeedLocationProvider> {
        FeedLocationProvider(
            get(named("userId")),
            get(named("machineId")),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<LinkUpdater> { LinkUpdater(get(), get()) } bind ILinkUpdater::class

    // getAll injects every registered FeedFilterProvider, and binds lets this same instance answer
    // RemoteApplicationsAccess and ApplicationsRefreshStep lookups.
    single<RemoteApplications> {
        RemoteApplications(
            get(), getAll<FeedFilterProvider>(), get(), get(), get(), get()
        )
    } binds arrayOf(RemoteApplicationsAccess::class, ApplicationsRefreshStep::class)

    // get<RemoteApplicationsAccess>() resolves to the RemoteApplications singleton, so the
    // provider reads its remoteFeed.
    single<FeedProvider> { FeedProviderImpl(get<RemoteApplicationsAccess>().remoteFeed, get()) }

    single<InternalFeedProvider> { InternalFeedProvider(get(), get()) }

    single<Capabilities> {
        // dumpCapabilities runs on the template when this singleton is first created, before the
        // template is wrapped.
        toolboxAppCapabilitiesTemplate.also { it.dumpCapabilities() }.let { Capabilities(it) }
    }
}
