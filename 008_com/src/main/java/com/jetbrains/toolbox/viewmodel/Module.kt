/*
 * Registers the view-model managers with Koin, so the UI can ask the container for a plugin,
 * provider or tool view manager by its interface. Each of the three definitions is a single: one
 * instance per container is built on first request and then reused. Every dependency is pulled
 * with get at that moment. The provider and tool managers resolve many of the same types, such as
 * SnackbarManager, SettingsManager, StorageManager, UIGlobalState, Clock and
 * IntelliJSplitModeHelper. Only the plugin and provider managers receive the container's
 * CoroutineScope.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PluginViewManagerImpl
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * createdAtStart = false keeps these singles lazy. Nothing here is built when the module loads, so
 * a missing dependency shows up only when a manager is first requested, as an exception from get.
 */
public val viewModelModule: Module = module(createdAtStart = false) {
        // Bound to the interface type, so callers must ask for PluginViewManager, not
        // PluginViewManagerImpl.
        single<PluginViewManager>({
            val pluginManager = get<PluginManager>()
            PluginViewManagerImpl(pluginManager = pluginManager, coroutineScope = get<CoroutineScope>())
        })
        // Resolves fourteen dependencies in the order written. That order only affects which get
        // fails first, since the constructor takes them by name.
        single<ProviderViewManager>({
            val remoteDevEnvironmentManager = get<DevEnvironmentManager>()
            val pluginManager = get<PluginManager>()
            val snackBarManager = get<SnackbarManager>()
            val uiGlobalState = get<UIGlobalState>()
            // Only the state of I18nManager is handed on, so the provider manager reads language
            // data through that state and never receives the manager itself.
            val i18nManagerState = get<I18nManager>().state
            val licenseAgreementManager = get<LicenseAgreementManager>()
            val filePickerManager = get<ImageManager>()
            val clock = get<Clock>()
            val environmentVisibilityManager = get<EnvironmentVisibilityManager>()
            val settingsManager = get<SettingsManager>()
            val storageManager = get<StorageManager>()
            val remoteDevLogArchiveCollector = get<RemoteDevLogArchiveCollector>()
            val splitModeHelper = get<IntelliJSplitModeHelper>()
            val coroutineScope = get<CoroutineScope>()
            // Several parameter names differ from the local ones: pluginManager goes to
            // remoteDevPluginManager and environmentVisibilityManager goes to visibilityManager.
            // Named arguments keep such pairs from being swapped.
            ProviderViewManagerImpl(
                remoteDevEnvironmentManager = remoteDevEnvironmentManager,
                remoteDevPluginManager = pluginManager,
                snackbarManager = snackBarManager,
                uiGlobalState = uiGlobalState,
                i18nState = i18nManagerState,
                licenseAgreementManager = licenseAgreementManager,
                imageManager = filePickerManager,
                clock = clock,
                visibilityManager = environmentVisibilityManager,
                settingsManager = settingsManager,
                storageManager = storageManager,
                remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
                intelliJSplitModeHelper = splitModeHelper,
                coroutineScope = coroutineScope,
            )
        })
        // Resolves nineteen dependencies. Unlike the other two definitions, it takes no
        // CoroutineScope from the container.
        single<ToolViewManager>({
            // The available-tools state is taken once, when the manager is built. The manager
            // holds that state object, not the provider.
            val availableToolState = get<AvailableToolProvider>().state
            val toolManager = get<ToolManager>()
            val toolStatusManager = get<ToolStatusManager>()
            val toolLauncher = get<ToolLauncher>()
            val osIntegrationManager = get<OSIntegrationManager>()
            val snackBarManager = get<SnackbarManager>()
            val environmentDescriptionProvider = get<EnvironmentDescriptorProvider>()
            val licenseAgreementManager = get<LicenseAgreementManager>()
            val settingsManager = get<SettingsManager>()
            val storageManager = get<StorageManager>()
            val uiGlobalState = get<UIGlobalState>()
            val i18nState = get<I18nManager>().state
            val vmOptionsSynchronizer = get<VmOptionsSynchronizer>()
            val intellijSettingsUpdater = get<IntelliJSettingsUpdater>()
            val intellijPathResolver = get<IntellijDirectoriesPathResolver>()
            val diskUsageManager = get<DiskUsageManager>()
            // The FileSystem comes from the container, so whichever file system is bound there is
            // the one the tool manager uses.
            val fileSystem = get<FileSystem>()
            val clock = get<Clock>()
            val splitModeHelper = get<IntelliJSplitModeHelper>()
            ToolViewManagerImpl(
                availableToolsState = availableToolState,
                toolManager = toolManager,
                toolStatusManager = toolStatusManager,
                toolLauncher = toolLauncher,
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackBarManager,
                environmentDescriptionProvider = environmentDescriptionProvider,
                licenseAgreementManager = licenseAgreementManager,
                settingsManager = settingsManager,
                storageManager = storageManager,
                uiGlobalState = uiGlobalState,
                i18nState = i18nState,
                vmOptionsSynchronizer = vmOptionsSynchronizer,
                intellijSettingsUpdater = intellijSettingsUpdater,
                intellijPathResolver = intellijPathResolver,
                diskUsageManager = diskUsageManager,
                fileSystem = fileSystem,
                clock = clock,
                splitModeHelper = splitModeHelper
            )
        })
    }
