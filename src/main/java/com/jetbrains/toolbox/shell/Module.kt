/*
 * Declares the Koin dependency graph for shell launchers as three nested modules: shellModule
 * includes lazyShellModule, which includes shellSerializersModule, so loading shellModule brings
 * in every definition here. The inner definitions are singletons built on first request, except
 * the extension registrar, which is a factory. Platform-specific resolvers and generators are
 * chosen when first created, by reading an OS.Type from the graph. The manager at the end is built
 * at startup, which resolves its dependency chain eagerly.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.generator.MacIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidatorImpl
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import com.jetbrains.toolbox.shell.resolver.MacExecutablePathResolver
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator

import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.withOptions
import org.koin.dsl.bind
import org.koin.dsl.module

private val shellSerializersModule = module {
    // A factory, so each request for an ExtensionRegistrar builds a new
    // ShellLauncherExtensionRegistrar instead of reusing one.
    factory {
        ShellLauncherExtensionRegistrar()
    } bind ExtensionRegistrar::class
}

private val lazyShellModule = module {
    includes(shellSerializersModule)

    // One instance is shared under both ShellEnvironmentImpl and ShellEnvironment; a
    // CoroutineScope must be defined elsewhere in the graph, or creation fails.
    single {
        ShellEnvironmentImpl(
            coroutineScope = get()
        )
    } bind ShellEnvironment::class

    // Registered under its own class and as a ToolConfigurator; each positional get() resolves by
    // the type of the matching constructor parameter.
    single {
        ShellLauncherConfigurator(
            get(),
            get(),
            get()
        )
    } bind ToolConfigurator::class

    single<ShellLaunchersDirectoryManager> {
        ShellLaunchersDirectoryManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<ShellLauncherNameValidator> {
        ShellLauncherNameValidatorImpl()
    }

    single<ShellLauncherNameResolver> {
        ShellLauncherNameResolverImpl()
    }

    single<ShellLauncherDefaultNameResolver> {
        // Referenced without a constructor call, so this single definition hands out that same
        // existing instance.
        ShellLauncherDefaultNameResolverImpl
    }

    single<ShellLaunchersToolExtensionFactory> { ShellLaunchersToolExtensionFactoryImpl(get(), get()) }

    single<InstalledToolProvider> {
        InstalledToolProviderImpl(
            get(),
            get()
        )
    }

    single<ShellLauncherCreator> {
        ShellLauncherCreatorImpl(
            get(),
            get(),
            get()
        )
    }

    // Only macOS needs a dedicated path resolver; other platforms use the default one
    single<ExecutablePathResolver> {
        // OS.Type must be defined elsewhere in the graph; it is read only once, when this
        // singleton is first created.
        when (get<OS.Type>()) {
            OS.Type.Mac -> {
                MacExecutablePathResolver(
                    get(),
                    get()
                )
            }

            else -> ExecutablePathResolver.DEFAULT
        }
    }

    single<ExecutableResolver> {
        ExecutableResolverImpl(
            get(),
            get(),
        )
    }

    single<ShellLauncherGenerator> {
        // The when covers Mac, Linux and Windows with no else branch, and each generator receives
        // the same application name and version string from Build.
        when (get<OS.Type>()) {
            OS.Type.Mac -> {
                MacIntellijLauncherGenerator(
                    Build.applicationFullNameVersion,
                    get(),
                )
            }

            OS.Type.Linux -> {
                LinuxCommonLauncherGenerator(
                    Build.applicationFullNameVersion,
                    get()
                )
            }

            OS.Type.Windows -> {
                WindowsIntellijLauncherGenerator(
                    Build.applicationFullNameVersion,
                    get()
                )
            }
        }
    }
}

val shellModule = module {
    includes(lazyShellModule)

    // Registered only under its own class, with seven dependencies resolved by constructor
    // parameter type.
    single {
        ShellLaunchersManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    } withOptions {
        // Forces creation when Koin starts instead of on first use, so a missing dependency
        // anywhere in this manager's chain fails at startup.
        createdAtStart()
    }
}
