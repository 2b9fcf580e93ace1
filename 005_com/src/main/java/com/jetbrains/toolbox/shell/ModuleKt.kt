/*
 * Registers the shell launcher feature in Koin dependency injection. shellModule pulls in
 * lazyShellModule, which in turn includes the serializer and environment modules. The manager at
 * the bottom is built when the container starts, and creating it also creates the directory
 * manager, launcher creator, name resolvers and installed tool provider it depends on. Path
 * resolvers and launcher generators are chosen by operating system. A "fleet" qualifier keeps a
 * second resolver chain apart from the default bindings of the same types.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.generator.MacIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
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
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler

import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.withOptions
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val shellSerializersModule = module {
  // Declared as a factory, so each lookup under this type qualifier builds a new registrar; the
  // qualifier keeps it apart from other ExtensionRegistrar bindings.
  factory<ExtensionRegistrar>(TypeQualifier(ShellLauncherExtensionRegistrar::class)) {
    ShellLauncherExtensionRegistrar()
  }
}

val shellEnvironmentModule = module {
  // bind also makes this same singleton available when ShellEnvironment is requested.
  single {
    ShellEnvironmentImpl(
      osType = get(),
      filesystem = get(),
      scope = get(),
    )
  } bind ShellEnvironment::class
}

private val lazyShellModule = module {
  includes(
    shellSerializersModule,
    shellEnvironmentModule,
  )

  // Both qualified bindings below return this one singleton, so its configurator and
  // refresh-handler roles share one instance and its state.
  single {
    ShellLauncherConfigurator(
      shellLaunchersToolExtensionFactory = get(),
      availableToolProvider = get(),
    )
  }
  single<ToolConfigurator>(TypeQualifier(ShellLauncherConfigurator::class)) {
    get<ShellLauncherConfigurator>()
  }
  single<ToolRefreshHandler>(TypeQualifier(ShellLauncherConfigurator::class)) {
    get<ShellLauncherConfigurator>()
  }

  single<ShellLaunchersDirectoryManager> {
    ShellLaunchersDirectoryManagerImpl(
      osIntegrationManager = get(),
      settingsManager = get(),
      shellEnvironment = get(),
      filesystem = get(),
      wellKnownPaths = get(),
      scope = get(),
    )
  }

  single<ShellLauncherNameValidator> {
    ShellLauncherNameValidatorImpl()
  }

  single<ShellLauncherNameResolver> {
    ShellLauncherNameResolverImpl()
  }

  // The implementation is used as a value rather than constructed, so every lookup returns that
  // same instance.
  single<ShellLauncherDefaultNameResolver> {
    ShellLauncherDefaultNameResolverImpl
  }

  single<InstalledToolProvider> {
    InstalledToolProviderImpl(
      toolManagerProvider = get(),
      shellLauncherNameResolver = get(),
    )
  }

  single<ShellLaunchersToolExtensionFactory> {
    ShellLaunchersToolExtensionFactoryImpl(
      defaultNameResolver = get(),
      installedToolProvider = get(),
    )
  }

  val fleetQualifier = named("fleet")

  // commandPathResolver takes the fleet-qualified resolver, not the default one bound just below.
  single<ShellLauncherCreator> {
    ShellLauncherCreatorImpl(
      titleHeader = Build.applicationFullNameVersion,
      shellLauncherGenerator = get(),
      commandPathResolver = get(fleetQualifier),
      filesystem = get(),
    )
  }

  single<ExecutablePathResolver> {
    // On Mac, paths are resolved through the filesystem and plist resolver. Elsewhere the tool's
    // command is used, and a tool whose command is null makes error throw IllegalStateException.
    if (get<OS.Type>() == OS.Type.Mac) {
      MacExecutablePathResolver(
        filesystem = get(),
        plistResolver = get(),
      )
    } else {
      ExecutablePathResolver { tool ->
        tool.command ?: error("Tool '${tool.installDir}' has no launch command")
      }
    }
  }

  // Unlike the binding above, this reads OS.type directly instead of taking OS.Type from the
  // container. For example, on Linux an installDir D resolves to D/lib/app/bin/fleet.
  single<ExecutablePathResolver>(fleetQualifier) {
    when (OS.type) {
      OS.Type.Linux -> ExecutablePathResolver { toolInfo ->
        toolInfo.installDir.resolve("lib/app/bin/fleet")
      }
      OS.Type.Mac -> ExecutablePathResolver { toolInfo ->
        toolInfo.installDir.resolve("Contents/app/bin/fleet")
      }
      OS.Type.Windows -> ExecutablePathResolver { toolInfo ->
        toolInfo.installDir.resolve("app/bin/fleet.exe")
      }
    }
  }

  // Wraps the default path resolver; the fleet-qualified variant below wraps the fleet path
  // resolver instead.
  single<ExecutableResolver> {
   ExecutableResolverImpl(
    filesystem = get(),
    executablePathResolver = get()
   )
  }

  single<ExecutableResolver>(fleetQualifier){
    ExecutableResolverImpl(
      filesystem = get(),
      executablePathResolver = get(fleetQualifier)
    )
  }

  // The when over OS.Type covers all three values, so it needs no else branch. Every generator
  // gets the same title header and the default executable resolver.
  single<ShellLauncherGenerator> {
    when (get<OS.Type>()) {
      OS.Type.Linux -> LinuxCommonLauncherGenerator(
        titleHeader = Build.applicationFullNameVersion,
        executableResolver = get(),
      )
      OS.Type.Mac -> MacIntellijLauncherGenerator(
        titleHeader = Build.applicationFullNameVersion,
        executableResolver = get(),
      )
      OS.Type.Windows -> WindowsIntellijLauncherGenerator(
        titleHeader = Build.applicationFullNameVersion,
        executableResolver = get(),
      )
    }
  }

  // Evaluated once, when the module is defined. On other systems these two bindings do not exist.
  if (OS.isWindows) {
    single {
      WindowsBashLauncherGenerator(
        titleHeader = Build.applicationFullNameVersion,
        executableResolver = get(),
        fleetExecutableResolver = get(fleetQualifier),
      )
    }
    // bind also registers it as a ShellLaunchersStateListener, which is how it reaches
    // stateListeners through getAll() in shellModule.
    single<WindowsBashLaunchersManager> {
      WindowsBashLaunchersManager(
        windowsBashLauncherGenerator = get(),
        filesystem = get(),
      )
    } bind ShellLaunchersStateListener::class
  }
}

val shellModule = module {
  includes(lazyShellModule)

  // stateListeners receives every ShellLaunchersStateListener binding, which can be an empty list
  // when none is registered.
  single {
    ShellLaunchersManagerImpl(
      shellLaunchersDirectoryManager = get(),
      toolManager = get(),
      shellLauncherCreator = get(),
      shellLauncherNameResolver = get(),
      installedToolProvider = get(),
      filesystem = get(),
      stateListeners = getAll(),
      scope = get(),
    )
  } withOptions {
    // Makes Koin build this singleton eagerly at container start instead of on first request.
    createdAtStart()
  }
}
