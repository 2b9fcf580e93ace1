package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Extension registrars are bound as ExtensionRegistrar, qualified by their concrete type.
private val clientToolExtensionSerializersModule: Module = module {
  factory<ExtensionRegistrar>(TypeQualifier(ClientToolExtensionRegistrar::class)) { ClientToolExtensionRegistrar() }
}

private val lazyToolsModule = module {
  // A new registrar is made per request. The type qualifier keeps it apart from other
  // ExtensionRegistrar bindings.
  factory<ExtensionRegistrar>(TypeQualifier(LinuxExtensionRegistrar::class)) { LinuxExtensionRegistrar() }
  single<ProcessLauncher> {
    // OS.Type must be bound by another module. The exhaustive when forces a branch for every new
    // OS value.
    val currentOs = get<OS.Type>()
    when (currentOs) {
      OS.Type.Windows -> WindowsProcessLauncher(get(), get())
      OS.Type.Linux -> LinuxProcessLauncher(get(), get())
      OS.Type.Mac -> MacOSProcessLauncher(get(), get(), get())
    }
  }
  single<ToolLauncher> { LocalToolLauncher(get(), get(), get()) }
  single<ToolUninstaller> {
    val currentOs = get<OS.Type>()
    when (currentOs) {
      OS.Type.Windows -> WindowsToolUninstaller(get(), get(), get())
      OS.Type.Linux -> LinuxToolUninstaller(get(), get(), get())
      // The Mac uninstaller also needs the directory bound under the "internalToolsDirectory"
      // name; a plain get() would look for an unnamed binding of that type instead.
      OS.Type.Mac -> MacOsToolUninstaller(get(), get(named("internalToolsDirectory")), get(), get())
    }
  }
  single<ToolRunningStatusChecker> {
    val currentOs = get<OS.Type>()
    when (currentOs) {
      // Each concrete checker is fetched from the container, so it must be bound elsewhere in the
      // graph, or resolution fails on first use.
      OS.Type.Windows -> get<WindowsToolRunningStatusChecker>()
      OS.Type.Linux -> get<LinuxToolRunningStatusChecker>()
      OS.Type.Mac -> get<MacOsToolRunningStatusChecker>()
    }
  }
}

private val eagerToolsModule = module {
}

val toolsModule = module {
  includes(
    clientToolExtensionSerializersModule,
    lazyToolsModule,
    eagerToolsModule,
  )
}
