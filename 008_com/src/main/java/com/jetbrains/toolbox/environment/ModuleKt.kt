package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val environmentDescriptorModule: Module = module {
    // The type arguments are the declared type and the constructor's parameter, so the impl is
    // exposed as EnvironmentDescriptorProvider and built from the source singleton below.
    singleOf<EnvironmentDescriptorProvider, EnvironmentDescriptorSource>(::EnvironmentDescriptorProviderImpl)
    singleOf(::EnvironmentToolPathProvider) bind LocalToolPathProvider::class
    singleOf(::EnvironmentFeedFilterProvider) bind FeedFilterProvider::class
    single {
        /**
         * Should the [EnvironmentDescriptorSource] live outside the TBE scope?
         * TODO do some investigation on the job lifecycle and check if a suspend fun in the cancellable scope opened would stop at redeploy or app close
         */
        EnvironmentDescriptorSource(get<Path>(named("environment")), get()).also {
            // Runs once, when the source singleton is first resolved, and lasts as long as the
            // injected scope.
            get<CoroutineScope>().launch {
                it.watchEnvironmentFileForChanges(get<FileSystemWatcher>())
            }
        }

    }
}

/**
 * Provides no source, so no environment file is watched.
 */
internal val dummyEnvironmentDescriptorModule: Module = module {
    singleOf<EnvironmentDescriptorProvider>(::DummyEnvironmentDescriptorProvider)
}
