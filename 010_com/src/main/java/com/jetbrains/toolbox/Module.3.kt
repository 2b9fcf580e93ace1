/*
 * Builds the tool state workers and the tool instance helper for Koin by resolving each dependency
 * from the given Scope and passing it into the constructor. A single binding is resolved by type
 * with scope.get, and a list of every registered binding is collected with scope.getAll. None of
 * the functions reads its ParametersHolder argument. Each call creates a new worker, and the
 * functions share no state with one another. Every type they request must already be bound in the
 * scope when Koin runs the function, because Koin's get throws when no binding matches.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory functions that build the tool state workers and the
// tool instance helper from the scope.
private fun createToolInstanceHelper(scope: Scope, params: ParametersHolder): ToolInstanceHelperImpl {
    // Each of the six named arguments is resolved by type, so a missing binding for any one of
    // them fails construction of the helper right here.
    return ToolInstanceHelperImpl(
        imageManager = scope.get<ImageManager>(),
        clock = scope.get<Clock>(),
        os = scope.get<OS.Type>(),
        vmOptionsManager = scope.get<VmOptionsManager>(),
        shellLaunchersToolExtensionFactory = scope.get<ShellLaunchersToolExtensionFactory>(),
        fs = scope.get<FileSystem>()
    )
}

private fun createIdleStateWorker(scope: Scope, params: ParametersHolder): IdleStateWorker {
    // The function reference is passed rather than a value, so the connection check runs each time
    // the worker calls it, not once at construction, and nothing comes from the scope.
    return IdleStateWorker(isUnrestrictedConnection = Win32Integration::isUnrestrictedConnection)
}

private fun createRefreshStateWorker(scope: Scope, params: ParametersHolder): RefreshStateWorker {
    // getAll gathers every registered ToolRefreshHandler into a list. If none are registered, the
    // list is empty and construction still succeeds.
    return RefreshStateWorker(
        refreshHandlers = scope.getAll<ToolRefreshHandler>(),
        changeOptionsCalculator = scope.get<ChangeOptionsCalculator>(),
        fileSystem = scope.get<FileSystem>()
    )
}

private fun createDownloadStateWorker(scope: Scope, params: ParametersHolder): DownloadStateWorker {
    // This and the patch download worker are built from the same two dependencies, the
    // DownloadManager and the AccountManager.
    return DownloadStateWorker(
        downloadManager = scope.get<DownloadManager>(),
        accountManager = scope.get<AccountManager>()
    )
}

private fun createPatchDownloadStateWorker(scope: Scope, params: ParametersHolder): PatchDownloadStateWorker {
    return PatchDownloadStateWorker(
        downloadManager = scope.get<DownloadManager>(),
        accountManager = scope.get<AccountManager>()
    )
}

private fun createVerificationStateWorker(scope: Scope, params: ParametersHolder): VerificationStateWorker {
    // The file, patch and backup verification workers each take only the FileSystem.
    return VerificationStateWorker(fileSystem = scope.get<FileSystem>())
}

private fun createPatchVerificationStateWorker(scope: Scope, params: ParametersHolder): PatchVerificationStateWorker {
    return PatchVerificationStateWorker(fileSystem = scope.get<FileSystem>())
}

private fun createBackupVerificationStateWorker(scope: Scope, params: ParametersHolder): BackupVerificationStateWorker {
    return BackupVerificationStateWorker(fileSystem = scope.get<FileSystem>())
}

private fun createUnpackStateWorker(scope: Scope, params: ParametersHolder): UnpackStateWorker {
    // packageExtractors holds every PackageExtractor bound in the scope, in the order getAll
    // returns them.
    return UnpackStateWorker(
        fileSystem = scope.get<FileSystem>(),
        packageExtractors = scope.getAll<PackageExtractor>(),
        fileUtils = scope.get<FileUtils>()
    )
}

private fun createPatchingStateWorker(scope: Scope, params: ParametersHolder): PatchingStateWorker {
    // The patching worker shares the FileSystem and FileUtils bindings with the unpack worker, but
    // it gets no extractors.
    return PatchingStateWorker(
        fileSystem = scope.get<FileSystem>(),
        fileUtils = scope.get<FileUtils>()
    )
}

private fun createInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    // This worker has the most dependencies. settings is read from the SettingsManager once, when
    // the worker is built, and that value is passed in rather than the manager itself.
    return InstallingStateWorker(
        toolUninstaller = scope.get<ToolUninstaller>(),
        toolScanner = scope.get<LocalToolScanner>(),
        toolInstanceHelper = scope.get<ToolInstanceHelper>(),
        toolInstallers = scope.getAll<ToolInstaller>(),
        fileSystem = scope.get<FileSystem>(),
        clock = scope.get<Clock>(),
        os = scope.get<OS.Type>(),
        settings = scope.get<SettingsManager>().settings
    )
}

private fun createSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): SelfUpdateStateWorker {
    // Besides the FileSystem and OS type, the self-update worker gets the launcher, the command
    // line, the restart inhibitor and the exit trigger.
    return SelfUpdateStateWorker(
        commandLine = scope.get<CommandLine>(),
        fileSystem = scope.get<FileSystem>(),
        launcher = scope.get<ProcessLauncher>(),
        uiGlobalState = scope.get<UIGlobalState>(),
        os = scope.get<OS.Type>(),
        appRestartInhibitor = scope.get<AppRestartInhibitor>(),
        exitTrigger = scope.get<ExitTrigger>()
    )
}

private fun createConfiguringAfterInstallStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterInstallStateWorker {
    // Every ToolConfigurator is fetched, and filterIsInstance keeps only those that also implement
    // ToolInstallConfigurator. For example, with three registered configurators of which two
    // implement it, the worker gets those two.
    return ConfiguringAfterInstallStateWorker(
        toolInstallConfigurators = scope.getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
    )
}

private fun createConfiguringAfterUpdateStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterUpdateStateWorker {
    // The same filtering is applied for ToolUpdateConfigurator. A configurator that implements
    // both interfaces appears in this list and in the install worker's list.
    return ConfiguringAfterUpdateStateWorker(
        toolUpdateConfigurators = scope.getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
    )
}

private fun createUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): UpdatePendingStateWorker {
    // The update-pending worker needs only the ToolUninstaller and the ProcessRunner.
    return UpdatePendingStateWorker(
        toolUninstaller = scope.get<ToolUninstaller>(),
        processRunner = scope.get<ProcessRunner>()
    )
}
