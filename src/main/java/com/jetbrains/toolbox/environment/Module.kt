/*
 * Registers environment services with Koin. The private module builds singletons for the
 * descriptor provider, tool-path provider and feed-filter provider, plus an
 * EnvironmentDescriptorSource that reads the path qualified "environment". Creating that source
 * also starts watching the file in the injected CoroutineScope. The public module instead pairs a
 * dummy provider with a manager.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module that provides the environment descriptor services and watches the environment file for changes.
 */
private val environmentDescriptorModule = module {
    single<EnvironmentDescriptorProvider> {
        EnvironmentDescriptorProviderImpl(get())
    }

    // The bind also returns this same single instance when LocalToolPathProvider is requested.
    single<EnvironmentToolPathProvider> { EnvironmentToolPathProvider(get()) } bind LocalToolPathProvider::class

    single<EnvironmentFeedFilterProvider> { EnvironmentFeedFilterProvider(get()) } bind FeedFilterProvider::class

    single<EnvironmentDescriptorSource> {
        val source = EnvironmentDescriptorSource(
            environmentFile = get<Path>(named("environment")),
            fileSystem = get<FileSystem>(),
        )

        // launch returns at once, so the source is handed out without waiting; the
        // FileSystemWatcher is resolved only when the coroutine runs.
        get<CoroutineScope>().launch {
            source.watchEnvironmentFileForChanges(
                fileSystemWatcher = get<FileSystemWatcher>(),
            )
        }

        source
    }
}

/**
 * Koin module that provides a dummy [EnvironmentDescriptorProvider].
 */
val dummyEnvironmentDescriptorModule: Module = module {
    single<EnvironmentDescriptorProvider> {
        DummyEnvironmentDescriptorProvider()
    }
    single<EnvironmentDescriptorManager> { EnvironmentDescriptorManagerImpl(get()) }
}
