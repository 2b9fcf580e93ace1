/*
 * Bootstraps the Toolbox frontend process by logging the command line, starting a Koin container
 * and then running the Compose window service from its root scope. The container combines
 * frontendModule, frontendAppModule, an inline module holding the given build metadata, and any
 * extra modules supplied by the caller. frontendAppModule provides platform facts, data, cache and
 * log paths, file systems, and a coroutine context. That context joins a "raw" context with one
 * from a local rhizome kernel, which is rebased against a remote kernel reached over kRPC. The
 * "raw" scope and context, KrpcClient and ExitTrigger are not defined here and are resolved from
 * the other loaded modules.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.currentProcessPid
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.frontend.frontendModule
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.ImageManagerImpl
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService

import fleet.kernel.rebase.defaultInstructionSet
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.withRebaseLoop

import java.nio.file.FileSystems
import java.nio.file.Path

import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.rpc.withService
import kotlinx.rpc.krpc.client.KrpcClient

import okio.FileSystem

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * The returned KoinApplication is handed back only after ComposeWindowsService.run() returns.
 * startKoin registers the container as the global Koin context.
 */
fun createToolboxApplication(
    commandLine: CommandLine,
    buildMetadata: BuildMetadata,
    additionalKoinModules: List<Module> = emptyList(),
): KoinApplication {
    Logger.info("Command line: $commandLine, pid: $currentProcessPid")

    val koin = startKoin {
        modules(
            frontendModule,
            frontendAppModule,
            module {
                single<BuildMetadata> { buildMetadata }
            },
            *additionalKoinModules.toTypedArray(),
        )
    }
    // This runs after every module is loaded, so the window service and its dependencies can all
    // be resolved from the root scope.
    koin.koin.scopeRegistry.rootScope.get<ComposeWindowsService>().run()
    return koin
}

val frontendAppModule = module {
    single<Clock> { Clock.System }
    single<Os> { Os.current }
    single<CpuArch> { CpuArch.current }
    single<BuildNumber> { Build.buildNumber }
    single<WellKnownPaths> { StandardPaths }

    // The path is converted to a NIO Path because initializeKernel below takes a
    // java.nio.file.Path.
    single<java.nio.file.Path>(qualifier = named("rhizome")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome-front").toNioPath()
    }
    single<okio.Path>(qualifier = named("applicationState")) {
        get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.front.json")
    }

    // The "log", "log-dir" and "log-prefix" entries all point at the frontend's own log files.
    single<okio.Path>(qualifier = named("log")) { logsDirectory.resolve("toolbox-frontend.latest.log") }
    single<okio.Path>(qualifier = named("log-dir")) { logsDirectory }
    single<String>(qualifier = named("log-prefix")) { "toolbox-frontend" }

    // The legacy icons.txt file under the cache location becomes oldCachePath, while the data
    // location itself is used as cacheDir.
    single<okio.Path>(qualifier = named("imageCache")) {
        get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt")
    }
    single<okio.Path>(qualifier = named("imageCacheDir")) {
        get<WellKnownPaths>().toolboxDataLocation
    }

    single<FileSystem> { FileSystem.SYSTEM }

    single<java.nio.file.FileSystem>(createdAtStart = false) {
        java.nio.file.FileSystems.getDefault()
    }

    single<CoroutineContext>(qualifier = named("rhizome")) {
        val coroutineScope = get<CoroutineScope>(named("raw"))
        val entityTypes = getAll<EntityType<*>>()
        // initializeKernel hands its callback a store scope and a body. The body runs inside a
        // rebase loop against the remote kernel built from the kRPC service stub.
        initializeKernel(coroutineScope, true, entityTypes, get<Path>(named("rhizome"))) { storeScope, body ->
            withRebaseLoop(
                ToolboxRemoteKernel(
                    get<KrpcClient>().withService<ToolboxRhizomeRemoteKernelRpc>(),
                    storeScope
                ) as RemoteKernel,
                defaultInstructionSet,
                true,
                body
            )
        }
    }

    // The unqualified context is the one most consumers get. With '+', any element of the rhizome
    // context overrides a raw element with the same key.
    single<CoroutineContext>() {
        get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome"))
    }

    single<CoroutineScope>() {
        CoroutineScope(get<CoroutineContext>())
    }

    // This instance is created eagerly when Koin starts. Through binds, the same instance is also
    // returned for ImageManager and ImageCache lookups.
    single<ImageManagerImpl>(createdAtStart = true) {
        ImageManagerImpl(
            fileSystem = get(),
            cacheDir = get<okio.Path>(qualifier = named("imageCacheDir")),
            oldCachePath = get<okio.Path>(qualifier = named("imageCache")),
            exitTrigger = get(),
            coroutineScope = get()
        )
    }.binds(arrayOf(ImageManager::class, ImageCache::class))
}
