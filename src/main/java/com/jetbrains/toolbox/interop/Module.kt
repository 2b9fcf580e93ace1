/*
 * Koin definitions for process and terminal interop, each a single that is created on first
 * resolution and then shared. ProcessRunner is built from the environment and elevator, both
 * resolved by type. interopModule includes that module and picks a terminal backend by the current
 * OS. Platform services are registered only on their own OS, so resolving them elsewhere fails.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.processes.ProcessElevator
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.ToolboxProcessRunnerEnvironment
import com.jetbrains.toolbox.interop.processes.WindowsProcessElevator
import com.jetbrains.toolbox.interop.terminal.DefaultTerminalService
import com.jetbrains.toolbox.interop.terminal.LinuxTerminalBackend
import com.jetbrains.toolbox.interop.terminal.MacTerminalBackend
import com.jetbrains.toolbox.interop.terminal.TerminalBackend
import com.jetbrains.toolbox.interop.terminal.WindowsTerminalBackend
import org.koin.dsl.module

val processRunnerModule = module {
    single<ProcessRunnerEnvironment> {
        ToolboxProcessRunnerEnvironment()
    }
    single<ProcessElevator> {
        // Non-Windows systems get NO_ELEVATION_SUPPORT, so ProcessElevator still resolves
        // everywhere.
        if (Os.current == Os.Windows) {
            WindowsProcessElevator()
        } else {
            ProcessElevator.NO_ELEVATION_SUPPORT
        }
    }
    single<ProcessRunner> {
        Processes(get(), get())
    }
}

val interopModule = module {
    includes(processRunnerModule)

    single<TerminalBackend> {
        when (Os.current) {
            Os.Windows -> WindowsTerminalBackend()
            Os.Mac -> MacTerminalBackend()
            Os.Linux -> LinuxTerminalBackend(get())
        }
    }

    // The flag is true on Mac and Linux and false on Windows; the backend comes from the
    // TerminalBackend single.
    single<DefaultTerminalService> {
        DefaultTerminalService(
            get(),
            Os.current != Os.Windows,
        )
    }
    // Both facades resolve to the DefaultTerminalService single above,
    // so there is exactly one instance in the graph.
    single<TerminalCatalog> { get<DefaultTerminalService>() }
    single<TerminalLauncher> { get<DefaultTerminalService>() }

    // The branch is chosen once, while the module is built, so only one branch adds definitions.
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
