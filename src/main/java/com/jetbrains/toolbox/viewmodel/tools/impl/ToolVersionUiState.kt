/*
 * Immutable snapshot of one tool version for the UI, holding identity, release data, install and
 * idle flags, and optional live status and progress. A null channel, date, status, progress or
 * size means that value is absent.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime

/**
 * isDefault is private but still counts in equals, hashCode, copy and toString. Status and
 * progress objects are compared by their own equals.
 */
data class ToolVersionUiState(
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val released: LocalDateTime?,
    val buildNumber: BuildNumber,
    val distributionId: DistributionId,
    private val isDefault: Boolean,
    val isInstalled: Boolean,
    val isIdle: Boolean,
    val whatsNewAvailable: Boolean,
    val channelId: ChannelId?,
    val status: StateFlow<String?>?,
    val actionProgress: ActionProgressViewModel?,
    val isCancelable: Boolean,
    val downloadSize: Long?,
    /**
     * whether this is an installed version that is provided by an external vendor
     */
    val vendorInstalled: Boolean
)
