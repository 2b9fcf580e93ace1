package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow

/**
 * The ssh client SSH connections run: the one picked in the advanced settings, else the recommended one found on this machine.
 */
interface SshExecutableLocation {
    val state: StateFlow<SshExecutable?>
}

class SshExecutableLocationImpl(
    settingsManager: SettingsManager,
    commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
) : SshExecutableLocation {
    override val state: StateFlow<SshExecutable?> = settingsManager.settings.mapState {
        it.advanced.userSelectedSshExecutable ?: commonOpenSshPathsProvider.getDefaultRecommendedExecutable()
    }
}
