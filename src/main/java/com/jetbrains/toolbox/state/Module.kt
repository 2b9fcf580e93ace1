package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.dsl.module

/**
 * Koin dependency injection module for shared state persistence.
 *
 * This module registers the [SharedStateProvider] singleton, backed by
 * `state.json` in the Toolbox data location.
 */
val sharedStateModule = module(createdAtStart = false) {
    // Because the module has createdAtStart = false, this single instance is built lazily on first
    // injection, and every consumer shares it.
    single {
        // Each get() must resolve from another loaded module, or Koin throws when the provider is
        // first requested.
        SharedStateProvider(
            get<ToolManager>(),
            get<AvailableToolsFacade>(),
            get<SettingsManager>(),
            get<FileSystem>(),
            get<CoroutineScope>(),
            get<WellKnownPaths>().toolboxDataLocation / "state.json"
        )
    }
}
