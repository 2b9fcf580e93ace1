package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Represents the result of an attempt to verify, if a [Tool] is installable to the current system.
 */
sealed interface PreInstallCheckResult {
    /**
     * Indicates that the installation will likely succeed.
     */
    data object WillSucceed: PreInstallCheckResult

    /**
     * Indicates that it is uncertain whether the installation will succeed (check needs to run first).
     *
     * @property reason A human-readable message describing the potential failure or requirement to run the check.
     * @property extra Additional information related to the result.
     */
    data class MayFail(
        val reason: LocalizableString,
        val extra: PreInstallCheckResultExtra = PreInstallCheckResultExtra.NoExtra,
    ) : PreInstallCheckResult

    /**
     * Indicates that the installation is expected to fail.
     *
     * @property reason A human-readable message describing the reason for the failure.
     * @property extra Additional information related to the result.
     */
    data class WillFail(
        val reason: LocalizableString,
        val extra: PreInstallCheckResultExtra = PreInstallCheckResultExtra.NoExtra,
    ) : PreInstallCheckResult
}
