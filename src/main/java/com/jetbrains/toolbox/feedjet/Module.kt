package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.core.qualifier.named
import org.koin.dsl.module

/*
 * Defines the Koin module for the feedjet protocol handler.
 * It depends on definitions from other modules:
 * - SignatureManager and Capabilities (feed)
 * - Download Manager (network module)
 * - Notifications
 * - Image cache
 * - UI global state
 * - I18n (for translations)
 * - JetBrains and Google account providers
 * - Tool Manager
 */
val feedjetModule = module {
    /*
     * Associates the ApplicationFeedJSONLoader to its instance
     */
    single(named("feedjet")) { ApplicationFeedJSONLoader(get(), get()) }

    /*
     * Registers FeedjetManager as a protocol handler, qualified by its type
     */
    single<ProtocolHandler>(named<FeedjetManager>()) {
        // The feed must be fetched with the "feedjet" qualifier to get the loader defined above.
        // The other get() calls resolve by type from other modules, so those modules must be
        // loaded before this single is first requested.
        FeedjetManager(
            downloadManager = get(),
            notifications = get(),
            applicationFeedJSONLoader = get<ApplicationFeedJSONLoader>(named("feedjet")),
            imageCache = get(),
            uiGlobalState = get(),
            i18n = get(),
            jetBrainsAccountProvider = get(),
            googleAccountProvider = get(),
            toolManager = get()
        )
    }
}
