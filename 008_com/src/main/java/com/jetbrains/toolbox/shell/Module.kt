/*
 * Wires the shell-launcher feature into Koin. Three modules nest through includes: the first
 * registers a new extension registrar on each request, the second holds singletons built on first
 * lookup, and the exported shellModule adds one manager built eagerly. The executable path
 * resolver and the launcher generator are picked by the OS.Type resolved from the container, so
 * that type must be registered before either is looked up.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.PlistResolver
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
import okio.FileSystem
import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.withOptions
import org.koin.dsl.bind
import org.koin.dsl.module

private val shellSerializersModule = module {
    // Declared with factory rather than single, so every lookup of ExtensionRegistrar gets a new
    // registrar, and bind makes it findable under that interface.
    factory { ShellLauncherExtensionRegistrar() } bind ExtensionRegistrar::class
}

private val lazyShellModule = module {
    includes(shellSerializersModule)

    single {
        // Named arguments fix which dependency fills each parameter, and scope is resolved by its
        // parameter type.
        ShellEnvironmentImpl(fileSystem = get<FileSystem>(), osType = get<OS.Type>(), scope = get())
    } bind ShellEnvironment::class

    single { ShellLauncherConfigurator(get(), get()) } bind ToolConfigurator::class

    single<ShellLaunchersDirectoryManager> { ShellLaunchersDirectoryManagerImpl(get(), get(), get(), get(), get()) }
    single<ShellLauncherNameValidator> { ShellLauncherNameValidatorImpl(get()) }
    single<ShellLauncherNameResolver> { ShellLauncherNameResolverImpl(get()) }
    // The implementation is referenced without a constructor call, so that one object itself is
    // registered.
    single<ShellLauncherDefaultNameResolver> { ShellLauncherDefaultNameResolverImpl }
    single<InstalledToolProvider> { InstalledToolProviderImpl(get(), get()) }
    single<ShellLaunchersToolExtensionFactory> { ShellLaunchersToolExtensionFactoryImpl(get(), get()) }
    single<ShellLauncherCreator> { ShellLauncherCreatorImpl(Build.applicationFullNameVersion, get(), get()) }
    single<ExecutablePathResolver> {
        // The when has no else branch, so a new OS.Type entry fails to compile until it gets a
        // resolver here.
        when (get<OS.Type>()) {
            OS.Type.Mac -> MacExecutablePathResolver(get(), get<PlistResolver>())
            OS.Type.Linux,
            OS.Type.Windows -> {
                // The launch command is resolved relative to the tool's install directory
                ExecutablePathResolver { toolVersion ->
                    val command = toolVersion.command
                    // A missing command throws IllegalStateException naming the install directory
                    // instead of building a path from null.
                    checkNotNull(command) { "Tool '${toolVersion.installDir}' has no launch command" }
                    toolVersion.installDir.resolve(command)
                }
            }
        }
    }
    single<ExecutableResolver> { ExecutableResolverImpl(get(), get()) }
    single<ShellLauncherGenerator> {
        // Each platform generator receives the same application name-and-version string that the
        // launcher creator gets.
        when (get<OS.Type>()) {
            OS.Type.Linux -> LinuxCommonLauncherGenerator(
                Build.applicationFullNameVersion,
                get()
            )

            OS.Type.Mac -> MacIntellijLauncherGenerator(
                Build.applicationFullNameVersion,
                get()
            )

            OS.Type.Windows -> WindowsIntellijLauncherGenerator(
                Build.applicationFullNameVersion,
                get()
            )
        }
    }
}

val shellModule = module {
    includes(lazyShellModule)

    // createdAtStart builds this manager when Koin starts rather than on first request, which also
    // builds any lazyShellModule singletons it takes through its seven get() calls.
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
    }.withOptions { createdAtStart() }
}
