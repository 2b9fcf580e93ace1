/*
 * Koin definitions for Windows registration support. Each binding is added only when
 * OS.isWindows() is true at the time the module is built, so on other systems both modules are
 * empty. The registrar is a factory, giving a new instance on each lookup, and its module is
 * included into the exported one. The configurator, uninstall handler and installed-app scanner
 * are singletons. Koin resolves get() lazily, so the order of the definitions does not matter.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlin.time.Clock
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val registrationWindowsSerializersModule = module {
    if (OS.isWindows()) {
        factory {
            WindowsRegistrationExtensionRegistrar()
        } bind ExtensionRegistrar::class
    }
}

val registrationWindowsModule = module {
    includes(registrationWindowsSerializersModule)

    if (OS.isWindows()) {
        single {
            WindowsRegistrationConfigurator(get<Win32Registry>(),
                get<WindowsInstalledAppScanner>(),
                get<AvailableToolsFacade>(),
                get<Clock>(),
                get<FileSystem>())
        }.bind(ToolConfigurator::class)

        single {
            WindowsRegistrationUninstallHandler(get<Win32Registry>(), get<ProcessRunner>(), get<WindowsInstalledAppScanner>(), get<FileSystem>())
        }.bind(ToolUninstallHandler::class)

        // One scanner instance answers lookups for both interfaces, so the configurator and
        // uninstall handler share it with any LocalToolPathProvider consumer.
        single { WindowsInstalledAppScannerImpl(get<Win32Registry>()) }.binds(
            arrayOf(
                LocalToolPathProvider::class,
                WindowsInstalledAppScanner::class
            )
        )
    }
}
