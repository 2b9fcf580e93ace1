/*
 * Registers the command-line tool components as Koin singletons, most of them bound to a shared
 * interface so other modules can collect them alongside sibling implementations. Each definition
 * builds its object from container lookups: get for one instance, getAll for every registered
 * instance of a type, and getOrNull where a definition may be absent.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.platform.os.win.utils.PowershellFinder
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.cli.CommandLineToolLauncher
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlin.coroutines.CoroutineContext
import okio.FileSystem
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin keys definitions by type plus qualifier, so two definitions of different types can share
 * this name without clashing.
 */
private val cliToolsQualifier = named("cli-tools")

private val powershellFinderQualifier = named("cliToolsPowershellFinder")

val cliToolsModule = module {
    // PowershellFinder is only registered on Windows; consumers resolve it with getOrNull
    if (Os.isWindows) {
        single(powershellFinderQualifier) {
            PowershellFinder(get())
        }
    }

    single(qualifier = cliToolsQualifier) {
        val fileSystem: FileSystem = get()
        // The explicit FileSystem annotation tells the untyped get() which type to resolve.
        CommandLineToolDetectedInfoProvider(fileSystem, getAll())
    }.bind(DetectedToolInfoProvider::class)

    // Interface bindings are qualified by the implementing type
    single<LocalToolPathProvider>(TypeQualifier(CommandLineToolPathProvider::class)) {
        CommandLineToolPathProvider(getAll())
    }

    single(cliToolsQualifier) {
        CommandLineToolProductHandler(get<AvailableToolsFacade>())
    }.bind(ToolProductHandler::class)

    single {
        // Needs a CoroutineContext registered under the "rhizome" name; otherwise resolution fails
        // when this singleton is first created.
        CommandLineToolInstallNotifier(get(), get<CoroutineContext>(named("rhizome")))
    }

    single<ChannelStateWorker<*>>(TypeQualifier(ExternalInstallStateWorker::class)) {
        // Through getOrNull, the worker receives null on systems other than Windows instead of
        // failing resolution.
        ExternalInstallStateWorker(
            getAll(),
            get(),
            getOrNull(powershellFinderQualifier),
            get(),
            get(),
            get()
        )
    }

    single<CommandLineToolLauncher> {
        // Each get() infers its type from the constructor parameter at that position, so arguments
        // cannot be reordered freely.
        TerminalCommandLineToolLauncher(get(), get(), get(), get(), getAll(), get(), get())
    }
    single<ExternalUninstaller>(TypeQualifier(CommandLineToolUninstaller::class)) {
        CommandLineToolUninstaller(get(), getAll(), get(), get())
    }
    single<ProjectModelUpdater>(TypeQualifier(CommandLineToolLaunchMethodUpdater::class)) {
        CommandLineToolLaunchMethodUpdater(get(), getAll(), get())
    }
}
