package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.filesystem.WorkingCopyManagerImpl
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.platform.image.koin.platformImageModule
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

// The modules coreModule includes besides its own definitions: those whose singles start with the
// container (createdAtStart: the application manager, the tool auto-update subscription, the
// update notifier, the restart inhibitor during updates, the refresh error presenter; Module.6.kt)
// and those built on first use (the channel state workers, the tool manager, the statistics,
// agreement and service managers; Module.2-5.kt, ModuleKt.kt). Each module joins its list when its
// classes are built.
val eagerCoreInitializerModules: Array<Module> = arrayOf(coreStartModule)

// The agreement manager of ModuleKt.kt's lazy module, on the keys and the file that the start
// registers (EuaConfig).
private val endUserAgreementModule = module {
  single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get<EuaConfig>(), JavaPreferences) }
}

// Module.2's working copy manager. Declared here, before the list, so the list never reads it uninitialised.
private val workingCopyModule = module {
  single<WorkingCopyManager> { createWorkingCopyManager() }
}

private fun Scope.createWorkingCopyManager(): WorkingCopyManagerImpl {
    // Working copies persist as a JSON list in this cache file, with an empty list passed as the
    // default.
    return WorkingCopyManagerImpl(
        fileSystem = get(),
        cacheManager = get<CacheManagerFactory>().create(
            fileName = "working_copies.json",
            serializer = ListSerializer(WorkingCopy.serializer()),
            defaultValue = emptyList()
        ),
        coroutineScope = get()
    )
}

val lazyCoreInitializerModules: Array<Module> =
    arrayOf(endUserAgreementModule, coreFactoriesModule, workingCopyModule, filePermissionsModule, platformImageModule, fileWatcherModule)
