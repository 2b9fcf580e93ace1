/*
 * Wires the view-model layer into a Koin container. ProjectViewManager and ToolViewManager are
 * singletons built from manager services that Koin resolves from the same container. The
 * self-update, version-update-dialog and leftover-directories view models are factories, so each
 * resolution creates a new instance. ToolboxAppViewManager is a single facade that resolves those
 * view models only when its methods are called. Several definitions receive a provider's or
 * manager's `state` rather than the provider itself.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.viewmodel.ProjectViewManagerImpl
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val viewModelModule: Module = module {
    // Merges the definitions of settingsViewModelModule into this module, so the
    // `get<SettingsViewModel>` lookup in the facade below can be resolved from this container.
    includes(settingsViewModelModule)

    // `single` creates one shared instance on first request. If any dependency has no binding,
    // Koin throws at that first resolution, not when the module is loaded.
    single<ProjectViewManager> {
        ProjectViewManagerImpl(
            get<ProjectManager>(),
            get<ToolManager>(),
            get<AvailableToolProvider>().state,
            get<SettingsManager>(),
            get<ThemeManager>(),
            get<ServiceManager>(),
            get<SnackbarManager>(),
            get<I18n>(),
            get<CoroutineScope>(),
        )
    }

    single<ToolViewManager> {
        // The arguments are positional, so any change must follow the parameter order of
        // ToolViewManagerImpl's constructor. Only the state of AvailableToolProvider and of
        // I18nManager is handed over, not the objects themselves.
        ToolViewManagerImpl(
            get<AvailableToolProvider>().state,
            get<ToolManager>(),
            get<ToolStatusManager>(),
            get<ToolLauncher>(),
            get<OSIntegrationManager>(),
            get<SnackbarManager>(),
            get<EnvironmentDescriptorProvider>(),
            get<LicenseAgreementManager>(),
            get<SettingsManager>(),
            get<LockedSettingsProvider>(),
            get<StorageManager>(),
            get<UIGlobalState>(),
            get<I18nManager>().state,
            get<VmOptionsSynchronizer>(),
            get<IntelliJSettingsUpdater>(),
            get<IntellijDirectoriesPathResolver>(),
            get<EnterpriseInvitationManager>(),
            get<EnterpriseConfigManager>(),
            get<ToolboxEnterpriseAccountProvider>(),
            get<FileSystem>(),
            get<Clock>(),
            get<OS.Type>(),
            get<IntelliJSplitModeHelper>(),
        )
    }

    // `factory` builds a fresh LocalSelfUpdateViewModel on every resolution, so two holders never
    // share one instance.
    factory<SelfUpdateViewModel> {
        LocalSelfUpdateViewModel(
            get<ToolManager>(),
            get<SettingsManager>(),
            get<AvailableToolProvider>().state,
        )
    }

    // With no explicit type argument, the factory is registered under the concrete class
    // ToolboxVersionUpdateDialogViewModel, which is exactly the type the facade requests.
    factory {
        ToolboxVersionUpdateDialogViewModel(
            get<ToolManager>(),
            get<EnterpriseConfigManager>(),
            get<ToolboxVersionUpdateDialogProvider>(),
            get<I18nManager>().state,
            get<Clock>(),
            get<CoroutineScope>(),
        )
    }

    single<ToolboxAppViewManager> {
        // The anonymous object calls `get` inside its methods, so lookups happen per call rather
        // than when the singleton is built. Each call therefore returns a new instance of the
        // factory-defined view models, even though the facade itself is single.
        object : ToolboxAppViewManager {
            override fun selfUpdateViewModel(): SelfUpdateViewModel {
                return get<SelfUpdateViewModel>()
            }

            override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel {
                // `parametersOf` passes the caller's coroutine scope to the SettingsViewModel
                // definition as an injected parameter. The other view models here instead take the
                // container's CoroutineScope.
                return get<SettingsViewModel> { parametersOf(coroutineScope) }
            }

            override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel {
                return get<LeftoverIDEDirectoriesViewModel>()
            }

            override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel {
                return get<ToolboxVersionUpdateDialogViewModel>()
            }
        }
    }

    // Binds the interface to its local implementation as a factory, so every request gets a new
    // instance built with the container's shared CoroutineScope.
    factory<LeftoverIDEDirectoriesViewModel> {
        LocalLeftoverIDEDirectoriesViewModel(
            get<DiskUsageManager>(),
            get<OSIntegrationManager>(),
            get<StatisticsManager>(),
            get<CoroutineScope>(),
        )
    }
}
