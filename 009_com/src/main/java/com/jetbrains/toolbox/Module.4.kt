/*
 * Factory functions on a Koin Scope that each build one service by resolving its constructor
 * arguments from that scope: the state workers that carry a tool through patching, unpacking,
 * installing, configuring, pending updates, resetting and uninstalling, plus the tool manager,
 * theme manager and hotkey name manager. None of them reads its parameters argument. The
 * file-based workers all take the same resolved FileSystem, and the installing, pending-update and
 * uninstall workers share the resolved ToolUninstaller. The tool manager gets the channel workers
 * through the ChannelStateWorkers aggregate built here, not one by one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.HotkeyNameManager
import com.jetbrains.toolbox.i18n.HotkeyNameManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.theme.ThemeManagerImpl
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin single definitions of the lazy core module that build the state workers, the tool
// manager and the related managers. Each one resolves its dependencies from the scope and
// returns the constructed instance.
private fun Scope.patchVerificationStateWorker(parameters: ParametersHolder) : PatchVerificationStateWorker {
    return PatchVerificationStateWorker(get<FileSystem>())
}

private fun Scope.backupVerificationStateWorker(parameters: ParametersHolder) : BackupVerificationStateWorker {
    return BackupVerificationStateWorker(get<FileSystem>())
}

private fun Scope.unpackingStateWorker(parameters: ParametersHolder) : UnpackStateWorker {
    return UnpackStateWorker(get<FileSystem>())
}

private fun Scope.patchingStateWorker(parameters: ParametersHolder) : PatchingStateWorker {
    return PatchingStateWorker(get<FileSystem>())
}

private fun Scope.installingStateWorker(parameters: ParametersHolder) : InstallingStateWorker {
    // getAll supplies every registered ToolInstaller, so this worker sees each installer at once
    // and gets an empty list if none is registered. The last argument is the value of
    // SettingsManager.settings read at construction, not the manager itself, unlike the theme and
    // tool managers.
    return InstallingStateWorker(
        get<ToolUninstaller>(),
        get<LocalToolScanner>(),
        get<ToolInstanceHelper>(),
        getAll<ToolInstaller>(),
        get<FileSystem>(),
        get<Clock>(),
        get<OS.Type>(),
        get<SettingsManager>().settings
    )
}

private fun Scope.toolConfiguringAfterInstalWorker(parameters: ParametersHolder) : ConfiguringAfterInstallStateWorker {
    // All configurators are resolved, then only those implementing ToolInstallConfigurator are
    // kept; the next function does the same for ToolUpdateConfigurator. For example, with A
    // implementing install, B update and C both, this worker gets A and C and the update worker
    // gets B and C.
    return ConfiguringAfterInstallStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>())
}
private fun Scope.toolConfiguringAfterUpdateWorker(parameters: ParametersHolder) : ConfiguringAfterUpdateStateWorker {
    return ConfiguringAfterUpdateStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>())
}

private fun Scope.pendingUpdateStateWorker(parameters: ParametersHolder): UpdatePendingStateWorker {
    return UpdatePendingStateWorker(get<ToolUninstaller>())
}

private fun Scope.cancellingUpdateStateWorker(parameters: ParametersHolder): CancellingPendingUpdateStateWorker {
    return CancellingPendingUpdateStateWorker(get<FileSystem>())
}

private fun Scope.applyingConfiguratorStateWorker(parameters: ParametersHolder): ApplyingConfiguratorStateWorker {
    // This worker is built with no arguments, so nothing from the scope is resolved for it.
    return ApplyingConfiguratorStateWorker()
}

private fun Scope.resetingToolStateWorker(parameters: ParametersHolder): ResettingSettingsStateWorker {
    // Every registered ResetToolSettingsHandler is passed in; with none registered the list is
    // empty.
    return ResettingSettingsStateWorker(getAll<ResetToolSettingsHandler>())
}

private fun Scope.removingStateWorker(parameters: ParametersHolder):  UninstallStateWorker {
    // Takes every ToolUninstallHandler as a list along with the single shared ToolUninstaller.
    return UninstallStateWorker(getAll<ToolUninstallHandler>(), get<ToolUninstaller>())
}

private fun Scope.channelStateWorkers(parameters: ParametersHolder): ChannelStateWorkers {
    // Wraps every registered ChannelStateWorker in one aggregate, which is what the tool manager
    // resolves.
    return ChannelStateWorkers(getAll<ChannelStateWorker>())
}

private fun Scope.systemInfoProvider(parameters: ParametersHolder): SystemInfoProvider {
    return SystemInfoProviderImpl()
}

private fun Scope.toolManager(parameters: ParametersHolder): ToolManager {
    // Arguments are positional, so their order must match the ToolManagerImpl constructor.
    // AvailableToolProvider contributes only its state property, not the provider itself.
    return ToolManagerImpl(
        get<SettingsManager>(),
        get<ToolUninstaller>(),
        get<LocalToolPathManager>(),
        get<LocalToolProvider>(),
        get<AvailableToolProvider>().state,
        get<LicenseAgreementManager>(),
        get<FileSystem>(),
        get<ChannelFileHelper>(),
        get<ToolInstanceHelper>(),
        get<ChannelStateWorkers>(),
        get<OSLinks>(),
        get<ImageManager>(),
        get<OS.Type>(),
        get<Clock>(),
        get<ApplicationsRefresher>(),
        get<CoroutineScope>()
    )
}

private fun Scope.themeManager(parameters: ParametersHolder): ThemeManager {
    // The theme manager holds the whole SettingsManager rather than a settings value read once.
    return ThemeManagerImpl(get<SettingsManager>())
}

private fun Scope.hotkeyNameManager(parameters: ParametersHolder): HotkeyNameManager {
    // Mac resolves to the DUMMY instance. Every other OS.Type, including any added later, falls
    // through to the HotkeyNameManagerImpl object.
    return when(get<OS.Type>()) {
        OS.Type.Mac -> HotkeyNameManager.DUMMY
        else -> HotkeyNameManagerImpl
    }
}

/**
 * Returns the LazyToolManagerProvider object itself with an inferred return type, resolving
 * nothing from the scope.
 */
private fun Scope.lazyToolManagerProvider(parameters: ParametersHolder) = LazyToolManagerProvider
