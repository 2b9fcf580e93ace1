/*
 * Registers with Koin, in a lazily loaded module, a shared tool instance helper and the state
 * workers that handle each stage of tool installs, updates, patches, verification and self-update.
 * Each `single` builds its instance on first request and reuses it afterwards. Constructor
 * arguments are resolved by type from the container, with `get()` for single values and `getAll()`
 * for lists, so any type missing from the container fails when the worker is first requested.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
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
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.lazyModule

val lazyCoreModule = lazyModule {
    single<ToolInstanceHelper> {
        ToolInstanceHelperImpl(get<ImageManager>(), get<Clock>(), get<OS.Type>(), get<VmOptionsManager>(), get<ShellLaunchersToolExtensionFactory>(), get<FileSystem>())
    }

    single<IdleStateWorker> {
        val restartInhibitor = get<AppRestartInhibitor>()
        // The inhibitor is resolved once, but the second lambda reads `restartRequested.value` on
        // every call, so the worker sees the current value rather than a snapshot. The connection
        // check likewise runs anew on each call.
        IdleStateWorker({ Win32Integration.isUnrestrictedConnection() }, { restartInhibitor.restartRequested.value })
    }

    single<RefreshStateWorker> {
        // `getAll()` collects every definition bound to the handler type and gives an empty list
        // if none is registered.
        RefreshStateWorker(
            refreshHandlers = getAll(),
            optionsCalculator = get(),
            fileSystem = get()
        )
    }

    single<DownloadStateWorker> {
        DownloadStateWorker(get(), get())
    }

    single<PatchDownloadStateWorker> {
        PatchDownloadStateWorker(get(), get())
    }

    single<VerificationStateWorker> {
        VerificationStateWorker(get())
    }

    single<PatchVerificationStateWorker> {
        PatchVerificationStateWorker(get())
    }

    single<BackupVerificationStateWorker> {
        BackupVerificationStateWorker(get())
    }

    single<UnpackStateWorker> {
        // Positional `get()` calls depend on the constructor's parameter order, since each one
        // resolves by the type of the parameter at its position.
        UnpackStateWorker(get(), getAll(), get())
    }

    single<PatchingStateWorker> {
        PatchingStateWorker(get(), get())
    }

    single<InstallingStateWorker> {
        // `settings` is read from the settings manager once, when this worker is first created.
        InstallingStateWorker(get(), get(), get(), getAll(), get(), get(), get(), get<SettingsManager>().settings)
    }

    single<SelfUpdateStateWorker> {
        SelfUpdateStateWorker(get(), get(), get(), get(), get(), get(), get())
    }

    single<ConfiguringAfterInstallStateWorker> {
        ConfiguringAfterInstallStateWorker(
            toolConfigurators = getAll<ToolConfigurator>().mapNotNull { it as? ToolInstallConfigurator }
        )
    }

    single<ConfiguringAfterUpdateStateWorker> {
        // Same filtering as the install worker, keeping only `ToolUpdateConfigurator`
        // implementations; the result is an empty list if none match.
        ConfiguringAfterUpdateStateWorker(getAll<ToolConfigurator>().mapNotNull { it as? ToolUpdateConfigurator })
    }

    single<UpdatePendingStateWorker> {
        UpdatePendingStateWorker(get(), get())
    }

    single<RefreshingPendingUpdateStateWorker> {
        RefreshingPendingUpdateStateWorker(get())
    }

    single<CancellingPendingUpdateStateWorker> {
        CancellingPendingUpdateStateWorker(get())
    }

}
