package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

data class SelfUpdateViewState(
    val updateRunning: Boolean,
    val updateAvailable: Boolean,
    val downloadingProgress: StateFlow<Float>?,
    val updateDownloaded: Boolean,
    val version: String,
    val nameAndVersion: String,
    val whatsNew: WhatsNew?,
    val updateToOptions: List<InstalledToolSettingsViewState.UpdateOption>,
    private val selectedUpdateToOption: Int,
    val activeConnectionsCount: Int,
    val nonIdleTools: Collection<ChannelId>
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
