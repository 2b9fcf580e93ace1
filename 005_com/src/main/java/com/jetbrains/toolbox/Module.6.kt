/*
 * Registers core application services as singletons in Koin dependency-injection modules. Two
 * modules are built from definition functions and combined through includes. The eager definitions
 * are flagged createdAtStart, so Koin builds them when it starts rather than on first lookup.
 * Every constructor argument is resolved with get(), so each requested type must be registered in
 * a loaded module or startup fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.module

private val lazyCoreModule = module(createdAtStart = false) { lazyCoreModuleDefinition(module = this) }

/**
 * The module flag is false, but each definition inside sets createdAtStart = true itself.
 */
private val eagerCoreModule = module(createdAtStart = false) { eagerCoreModuleDefinition(module = this) }

/**
 * Including both modules lets one parent load lazy and eager definitions together.
 */
private fun coreModuleDefinition(module: Module) {
    module.apply {
        includes(lazyCoreModule)
        includes(eagerCoreModule)
    }
}

private fun eagerCoreModuleDefinition(module: Module) {
    module.apply {
        // Receives the settings property of the resolved SettingsManager, not the manager.
        single(createdAtStart = true) {
            ApplicationManagerImpl(
                storageManager = get(),
                backgroundTaskScheduler = get(),
                accountManager = get(),
                applicationsRefresher = get(),
                vmOptionsSynchronizer = get(),
                windowManager = get(),
                applicationSettings = get<SettingsManager>().settings,
                coroutineScope = get(),
            )
        }

        // Receives I18nManager's state rather than the manager itself.
        single(createdAtStart = true) {
            ApplicationsRefreshErrorPresenter(
                applicationsRefresher = get(),
                settingsManager = get(),
                snackbarManager = get(),
                i18nState = get<I18nManager>().state,
                coroutineScope = get()
            )
        }
    }
}
