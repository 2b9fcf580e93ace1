package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.processes.ProcessElevator
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.ToolboxProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.WindowsProcessElevator
import org.koin.dsl.module

val processRunnerModule = module {
    single<ProcessRunnerEnvironment> {
        ToolboxProcessRunnerEnvironment()
    }
    single<ProcessElevator> {
        // Elevation is only offered on Windows; every other OS gets NO_ELEVATION_SUPPORT.
        if (Os.current == Os.Windows) {
            WindowsProcessElevator()
        } else {
            ProcessElevator.NO_ELEVATION_SUPPORT
        }
    }
    single<ProcessRunner> {
        // Both arguments are resolved by type from the environment and elevator singletons above.
        Processes(get(), get())
    }
}

val interopModule = module {
    includes(processRunnerModule)

    // Registry and plist services are bound only on their own OS, so resolving one elsewhere finds
    // no definition.
    when (Os.current) {
        Os.Windows -> {
            single<Win32Registry> { Win32RegistryImpl() }
        }
        Os.Mac -> {
            single<PlistResolver> { PlistResolverImpl() }
        }
        Os.Linux -> {
            // no platform-specific services on Linux
        }
    }
}
