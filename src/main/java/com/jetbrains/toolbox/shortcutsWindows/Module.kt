/*
 * Registers the Windows shortcut services with Koin; on any other OS both modules end up empty
 * because every definition sits behind OS.isWindows. The remover, refresher and uninstall handler
 * are also bound to ToolInstaller, ToolRefreshHandler and ToolUninstallHandler, so lookups by
 * those interfaces find them. One Win32Shortcuts instance is shared by the remover and the
 * refresher.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val shortcutsWindowsSerializersModule = module {
    if (OS.isWindows) {
        // factory creates a new registrar on every lookup, unlike the single definitions below.
        factory<WindowsShortcutExtensionRegistrar> { WindowsShortcutExtensionRegistrar() } bind ExtensionRegistrar::class
    }
}

val shortcutsWindowsModule = module {
    includes(shortcutsWindowsSerializersModule)

    if (OS.isWindows) {
        // The qualifier must match the named() lookup in the ShortcutsRefresher definition, or
        // that Path cannot be resolved.
        single<Path>(qualifier = named("shortcutCommonSubdir")) { "JetBrains Toolbox".toPath() }
        single<Win32Shortcuts> { Win32ShortcutsImpl }
        single<MigratedShortcutRemover> { MigratedShortcutRemover(get<Win32Shortcuts>()) } bind ToolInstaller::class
        // The Start Menu setting is passed as a state derived with mapState rather than as a value
        // read once here.
        single<ShortcutsRefresher> {
            ShortcutsRefresher(
                shortcutCommonSubdir = get(named("shortcutCommonSubdir")),
                win32Shortcuts = get(),
                toolManagerProvider = get(),
                createStartMenuShortcuts = get<SettingsManager>().settings.mapState { it.tools.createStartMenuShortcuts },
                fileSystem = get()
            )
        } bind ToolRefreshHandler::class
        single<ShortcutsUninstallHandler> {
            ShortcutsUninstallHandler(get())
        } bind ToolUninstallHandler::class
    }
}
