package com.jetbrains.toolbox

import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// This part of the module holds private factories that build the state workers
// from the Koin scope, each taking the scope and the parameters holder.
private val patchVerificationStateWorker = { scope: Scope, _: ParametersHolder ->
    PatchVerificationStateWorker(fileSystem = scope.get())
}

private val patchingStateWorker = { scope: Scope, _: ParametersHolder ->
    PatchingStateWorker(
        fileSystem = scope.get(),
        fileUtils = scope.get(),
        shellEnvironment = scope.get()
    )
}

