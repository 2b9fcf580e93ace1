/*
 * Wires the shell-launcher feature into Koin dependency injection. Most components are singletons
 * in a private module that Koin builds only when one is first requested. The public shellModule
 * includes that module and forces the manager to be created when the application starts. Platform
 * differences are settled here: the OS type taken from the container picks the executable path
 * resolver and the launcher generator. Constructor arguments come from get(), so every dependency
 * type must be registered somewhere in the running Koin graph.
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

/**
 * Registered as a factory, not a single, so each lookup of ExtensionRegistrar yields a new
 * registrar instance.
 */
private val shellSerializersModule = module {
    factory { ShellLauncherExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyShellModule = module {
    includes(shellSerializersModule)

    single {
        ShellEnvironmentImpl(fileSystem = get(), osType = get(), scope = get())
    } bind ShellEnvironment::class

    single {
        ShellLauncherConfigurator(get(), get())
    } bind ToolConfigurator::class

    single<ShellLaunchersDirectoryManager> {
        ShellLaunchersDirectoryManagerImpl(get(), get(), get(), get(), get(), get())
    }

    single<ShellLauncherNameValidator> {
        ShellLauncherNameValidatorImpl()
    }

    single<ShellLauncherNameResolver> {
        ShellLauncherNameResolverImpl()
    }

    single<ShellLauncherDefaultNameResolver> {
        // Referenced without a constructor call, so the same object is handed out on every lookup.
        ShellLauncherDefaultNameResolverImpl
    }

    single<InstalledToolProvider> {
        InstalledToolProviderImpl(get(), get())
    }

    single<ShellLaunchersToolExtensionFactory> {
        ShellLaunchersToolExtensionFactoryImpl(get(), get())
    }

    single<ShellLauncherCreator> {
        ShellLauncherCreatorImpl(Build.applicationFullNameVersion, get(), get())
    }

    single<ExecutablePathResolver> {
        // Mac uses a dedicated resolver. Elsewhere the launch command is resolved against the
        // install directory, e.g. installDir /opt/tool with command bin/run gives
        // /opt/tool/bin/run, and a null command throws IllegalStateException.
        if (get<OS.Type>() == OS.Type.Mac) {
            MacExecutablePathResolver(get(), get())
        } else {
            ExecutablePathResolver { toolInfo ->
                toolInfo.command?.let { command ->
                    toolInfo.installDir.resolve(command)
                } ?: error("Tool '${toolInfo.installDir}' has no launch command")
            }
        }
    }

    single<ExecutableResolver> {
        ExecutableResolverImpl(get(), get())
    }

    single<ShellLauncherGenerator> {
        // Because this when is used as an expression, it must cover every OS.Type, so adding a
        // platform fails to compile until a generator is chosen here.
        when (get<OS.Type>()) {
            OS.Type.Mac -> MacIntellijLauncherGenerator(Build.applicationFullNameVersion, get())
            OS.Type.Linux -> LinuxCommonLauncherGenerator(Build.applicationFullNameVersion, get())
            OS.Type.Windows -> WindowsIntellijLauncherGenerator(Build.applicationFullNameVersion, get())
        }
    }
}

val shellModule = module {
    includes(lazyShellModule)

    single<ShellLaunchersManagerImpl> {
        ShellLaunchersManagerImpl(get(), get(), get(), get(), get(), get(), get())
    } withOptions {
        // Eager creation makes Koin build the manager when the application starts rather than on
        // first use, and with it, through its seven get() calls, its dependencies from
        // lazyShellModule.
        createdAtStart()
    }
}
