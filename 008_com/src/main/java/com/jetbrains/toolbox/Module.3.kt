/*
 * Builds the worker objects for each tool-management state, plus a channel history converter, from
 * dependencies held in a Koin scope. Each function takes the scope and a parameter holder,
 * resolves every constructor argument with get for a single instance or getAll for a list, and
 * returns a newly constructed object. The functions share no state and do not call one another, so
 * they can run in any order. Each needs the scope to already hold definitions for the types it
 * requests.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ChannelHistoryConverter
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Singleton definitions of the core module.
// Each private function builds one state worker or helper by resolving its dependencies from the scope.

private fun createChannelHistoryConverter(scope: Scope, params: ParametersHolder): ChannelHistoryConverter {
    // Hands over only the state property of the resolved AvailableToolProvider rather than the
    // provider itself, so the converter works from that state.
    return ChannelHistoryConverter(
        scope.get<AvailableToolProvider>().state,
    )
}

private fun createIdleStateWorker(scope: Scope, params: ParametersHolder): IdleStateWorker {
    // Passes a function reference rather than a computed value, so the connection check runs
    // whenever the worker invokes it, not once at construction.
    return IdleStateWorker(
        isWifiConnected = Win32Integration::isUnrestrictedConnection,
    )
}

private fun createRefreshStateWorker(scope: Scope, params: ParametersHolder): RefreshStateWorker {
    // getAll collects every definition bound to the handler type in the scope, giving an empty
    // list when none exist. Each plain get infers its requested type from the named constructor
    // parameter and fails if the scope has no such definition.
    return RefreshStateWorker(
        refreshHandlers = scope.getAll(),
        changeOptionsCalculator = scope.get(),
        fileSystem = scope.get(),
    )
}

private fun createDownloadStateWorker(scope: Scope, params: ParametersHolder): DownloadStateWorker {
    // Resolves the same two dependency types as the patch download worker below, so both workers
    // can be handed the same instances if the scope defines them once.
    return DownloadStateWorker(
        downloadManager = scope.get(),
        accountManager = scope.get(),
    )
}

private fun createPatchDownloadStateWorker(scope: Scope, params: ParametersHolder): PatchDownloadStateWorker {
    return PatchDownloadStateWorker(
        downloadManager = scope.get(),
        accountManager = scope.get(),
    )
}

private fun createVerificationStateWorker(scope: Scope, params: ParametersHolder): VerificationStateWorker {
    return VerificationStateWorker(
        fileSystem = scope.get(),
    )
}

private fun createPatchVerificationStateWorker(scope: Scope, params: ParametersHolder): PatchVerificationStateWorker {
    return PatchVerificationStateWorker(
        fileSystem = scope.get(),
    )
}

private fun createBackupVerificationStateWorker(scope: Scope, params: ParametersHolder): BackupVerificationStateWorker {
    return BackupVerificationStateWorker(
        fileSystem = scope.get(),
    )
}

private fun createUnpackStateWorker(scope: Scope, params: ParametersHolder): UnpackStateWorker {
    // Like the refresh handlers, the extractors arrive as every matching definition in the scope,
    // so adding an extractor to the scope is enough for it to be included here.
    return UnpackStateWorker(
        fileSystem = scope.get(),
        packageExtractors = scope.getAll(),
        fileUtils = scope.get(),
    )
}

private fun createPatchingStateWorker(scope: Scope, params: ParametersHolder): PatchingStateWorker {
    return PatchingStateWorker(
        fileSystem = scope.get(),
        fileUtils = scope.get(),
    )
}

private fun createInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    return InstallingStateWorker(
        toolUninstaller = scope.get(),
        localToolScanner = scope.get(),
        toolInstanceHelper = scope.get(),
        availableToolInstallers = scope.getAll(),
        fileSystem = scope.get(),
        clock = scope.get(),
        currentOs = scope.get(),
        extractFilesInParentDirectory = scope.get<SettingsManager>().settings,
    )
}

private fun createSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): SelfUpdateStateWorker {
    return SelfUpdateStateWorker(
        commandLine = scope.get(),
        fileSystem = scope.get(),
        processLauncher = scope.get(),
        uiState = scope.get(),
        statisticsManager = scope.get(),
        currentOs = scope.get(),
        restartInhibitor = scope.get(),
    )
}

private fun createConfiguringAfterInstallStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterInstallStateWorker {
    // Resolves every ToolConfigurator and keeps only the install kind. A configurator implementing
    // both ToolInstallConfigurator and ToolUpdateConfigurator lands in this list and in the update
    // list below, while one implementing neither is in neither.
    val installConfigurators = scope.getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()

    return ConfiguringAfterInstallStateWorker(
        installConfigurators
    )
}

private fun createConfiguringAfterUpdateStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterUpdateStateWorker {
    // Mirrors the install filter above, keeping only the ToolUpdateConfigurator instances from all
    // resolved configurators, in the order getAll returned them.
    val updateConfigurators = scope.getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()

    return ConfiguringAfterUpdateStateWorker(
        updateConfigurators
    )
}

private fun createUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): UpdatePendingStateWorker {
    return UpdatePendingStateWorker(
        toolUninstaller = scope.get(),
        processRunner = scope.get(),
    )
}

private fun createRefreshingPendingUpdateStateWorker(scope: Scope, params: ParametersHolder): RefreshingPendingUpdateStateWorker {
    // Takes the same kind of change-options calculator that the refresh worker receives, resolved
    // from the scope by type.
    return RefreshingPendingUpdateStateWorker(
        changeOptionsCalculator = scope.get(),
    )
}

private fun createCancellingPendingUpdateStateWorker(scope: Scope, params: ParametersHolder): CancellingPendingUpdateStateWorker {
    return CancellingPendingUpdateStateWorker(
        fileSystem = scope.get(),
    )
}
