/*
 * Wires the interop layer into Koin: one module for running processes, and a second module that
 * includes it and adds terminal and OS-specific bindings. The terminal and elevator definitions
 * choose their class from Os.current, so each host gets only its own platform's implementation.
 * Koin fills each get() by the type the constructor expects.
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
    single<ProcessRunnerEnvironment> { ToolboxProcessRunnerEnvironment() }
    single<ProcessElevator> {
        when (Os.current) {
            Os.Windows -> WindowsProcessElevator()
            // Mac and Linux share a ready-made constant instead of a platform-specific class.
            Os.Mac, Os.Linux -> ProcessElevator.NO_ELEVATION_SUPPORT
        }
    }
    single<ProcessRunner> { Processes(get(), get()) }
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

    // This when runs while the module is being built, not at each lookup, so on Linux neither
    // Win32Registry nor PlistResolver is defined, and a request for either there finds no
    // definition.
    when (Os.current) {
        Os.Windows -> single<Win32Registry> { Win32RegistryImpl() }
        Os.Mac -> single<PlistResolver> { PlistResolverImpl() }
        Os.Linux -> Unit
    }
}
