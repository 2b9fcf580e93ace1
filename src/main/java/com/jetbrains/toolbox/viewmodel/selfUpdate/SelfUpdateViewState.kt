package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * The state of the Toolbox App's own update. directoryIsNotWritable tells that the update cannot
 * be installed where the app is; isInitialLoading holds until the first state is computed.
 */
data class SelfUpdateViewState(
    val updateRunning: Boolean,
    val updateAvailable: Boolean,
    val downloadingProgress: StateFlow<Float>?,
    val updateDownloaded: Boolean,
    val directoryIsNotWritable: Boolean,
    val version: String,
    val nameAndVersion: String,
    val whatsNew: WhatsNew?,
    val updateToOptions: List<InstalledToolSettingsViewState.UpdateOption>,
    val selectedUpdateToOption: InstalledToolSettingsViewState.UpdateOption,
    val activeConnectionsCount: Int,
    val nonIdleTools: Collection<ChannelId>,
    val isInitialLoading: Boolean,
) {
    /**
     * Empty here; extension functions declared on Factory can be called as
     * SelfUpdateViewState.name().
     */
    companion object Factory
    val nonIdleToolsCount: Int
    get() = this.nonIdleTools.size

    /**
     * These read Build on every access and sit outside the constructor, so they never take part in
     * equals or copy, unlike version and nameAndVersion.
     */
    val currentBuildNumber
        get() = Build.buildNumber

    val currentVersion: String
        get() = Build.versionNumber

    val currentNameAndVersion: String
        get() = "JetBrains Toolbox ${Build.versionNumber}"
}
