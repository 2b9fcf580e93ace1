/*
 * Registers, through the Koin module DSL, one shared ToolViewManager built from services that
 * other modules must already provide. Each argument is resolved with get() when Koin first creates
 * the instance. Two arguments pass only the state property of the resolved provider or manager
 * instead of the object itself.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import okio.FileSystem

import org.koin.dsl.module

val viewModelModule = module {
    // Because this is a single definition, Koin builds the instance once and hands the same object
    // to every requester; an unregistered dependency makes that creation fail.
    single<ToolViewManager> {
        // toolProviderState and i18nState come from reading .state once at construction, so the
        // manager keeps that value, not its owner.
        ToolViewManagerImpl(
            toolProviderState = get<AvailableToolProvider>().state,
            toolManager = get<ToolManager>(),
            updateManager = get<UpdateManager>(),
            toolLauncher = get<ToolLauncher>(),
            osIntegrationManager = get<OSIntegrationManager>(),
            snackbarManager = get<SnackbarManager>(),
            licenseAgreementManager = get<LicenseAgreementManager>(),
            settingsManager = get<SettingsManager>(),
            uiGlobalState = get<UIGlobalState>(),
            i18nState = get<I18nManager>().state,
            vmOptionsSynchronizer = get<VmOptionsSynchronizer>(),
            fileSystem = get<FileSystem>()
        )
    }
}
