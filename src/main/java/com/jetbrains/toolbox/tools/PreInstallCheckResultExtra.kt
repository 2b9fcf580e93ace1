package com.jetbrains.toolbox.tools

/**
 * Provides extra data related to [PreInstallCheckResult].
 */
sealed interface PreInstallCheckResultExtra {
    /**
     * Indicates that there’s nothing extra to be known about the result.
     */
    data object NoExtra : PreInstallCheckResultExtra

    /**
     * Provides additional information specific to the [PreInstallCheckResult.MayFail]
     * and [PreInstallCheckResult.WillFail] results.
     */
    data class NotEnoughDiskSpace(
        val available: Long,
        val required: Long,
        val toolboxCleanupSize: Long,
    ): PreInstallCheckResultExtra
}
