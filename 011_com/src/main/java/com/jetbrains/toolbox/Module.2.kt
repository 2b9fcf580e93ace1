/*
 * Registers, as private extensions on Module, one single block for the tool instance helper and
 * one for each state worker, covering idle, refresh, download, patching, verification, unpacking,
 * installing, self-update, configuring and pending-update work. Each block builds its object from
 * dependencies resolved inside it with get, getAll or getOrNull. Nothing here holds state of its
 * own; the two configuring workers draw from the same pool of ToolConfigurator bindings and split
 * it by subtype.
 */
package com.jetbrains.toolbox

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
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.Module

private fun Module.createToolInstanceHelper() {
    // The explicit type argument declares this binding as ToolInstanceHelper rather than as
    // ToolInstanceHelperImpl.
    single<ToolInstanceHelper> {
        ToolInstanceHelperImpl(
            imageManager = get(),
            clock = get(),
            osType = get(),
            vmOptionsManager = get(),
            shellLaunchersFactory = get(),
            fileSystem = get()
        )
    }
}

private fun Module.createIdleStateWorker() {
    single {
        // The inhibitor is resolved once, when the block runs, and is then held by the lambda
        // below.
        val restartInhibitor = get<AppRestartInhibitor>()
        // Both callbacks are read again on each call, so the worker sees the current network state
        // and restart flag, not their values when it was built.
        IdleStateWorker(
            isNetworkAvailable = Win32Integration::isUnrestrictedConnection,
            isRestartRequested = { restartInhibitor.restartRequested.value },
            toolCleanupManager = get()
        )
    }
}

private fun Module.createRefreshStateWorker() {
    single {
        // refreshHandlers receives every binding that getAll returns, so adding a handler needs no
        // change here.
        RefreshStateWorker(
            refreshHandlers = getAll(),
            changeOptionsCalculator = get(),
            fileSystem = get()
        )
    }
}

private fun Module.createDownloadStateWorker() {
    single {
        DownloadStateWorker(
            downloadManager = get(),
            accountManager = get(),
            fileUtils = get()
        )
    }
}

private fun Module.createPatchDownloadStateWorker() {
    // Takes the same three dependencies as the download worker but is a separate binding with its
    // own instance.
    single {
        PatchDownloadStateWorker(
            downloadManager = get(),
            accountManager = get(),
            fileUtils = get()
        )
    }
}

private fun Module.createVerificationStateWorker() {
    // The verification, patch verification and backup verification workers each need only the file
    // system.
    single { VerificationStateWorker(fileSystem = get()) }
}

private fun Module.createPatchVerificationStateWorker() {
    single { PatchVerificationStateWorker(fileSystem = get()) }
}

private fun Module.createBackupVerificationStateWorker() {
    single { BackupVerificationStateWorker(fileSystem = get()) }
}

private fun Module.createUnpackStateWorker() {
    // packageExtractors, like refreshHandlers, is the full list returned by getAll.
    single { UnpackStateWorker(fileSystem = get(), packageExtractors = getAll(), fileUtils = get()) }
}

private fun Module.createPatchingStateWorker() {
    single { PatchingStateWorker(fileSystem = get(), fileUtils = get()) }
}

private fun Module.createInstallingStateWorker() {
    single {
        // Needs the helper registered above and every tool installer from getAll.
        InstallingStateWorker(
            toolUninstaller = get(),
            toolScanner = get(),
            toolInstanceHelper = get(),
            toolInstallers = getAll(),
            fileSystem = get(),
            clock = get(),
            osType = get(),
            settings = get<SettingsManager>().settings
        )
    }
}

private fun Module.createSelfUpdateStateWorker() {
    single {
        // Several of these arguments are also used by other workers, such as fileSystem and
        // osType.
        SelfUpdateStateWorker(
            commandLine = get(),
            fileSystem = get(),
            processLauncher = get(),
            uiWindowManager = get(),
            osType = get(),
            restartInhibitor = get(),
            exitTrigger = get(),
            plistResolver = getOrNull()
        )
    }
}

private fun Module.createConfiguringAfterInstallStateWorker() {
    // Only configurators that are ToolInstallConfigurator instances pass the filter. One that
    // implements both install and update interfaces lands in both this list and the update list.
    single { ConfiguringAfterInstallStateWorker(toolConfigurators = getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()) }
}

private fun Module.createConfiguringAfterUpdateStateWorker() {
    // Same configurator pool as above, filtered to ToolUpdateConfigurator instances instead.
    single { ConfiguringAfterUpdateStateWorker(toolConfigurators = getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()) }
}

private fun Module.createUpdatePendingStateWorker() {
    single { UpdatePendingStateWorker(toolUninstaller = get(), processRunner = get()) }
}

private fun Module.createRefreshingPendingUpdateStateWorker() {
    single { RefreshingPendingUpdateStateWorker(changeOptionsCalculator = get()) }
}
