package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.i18n.LocalizableString

/**
 * Outcome of checking the target computer before installing. Only MayFail and WillFail carry a
 * reason.
 */
sealed interface PreInstallCheckResult {

    /**
     * There are no problems with the target computer that would prevent the installation from succeeding
     */
    data object WillSucceed : PreInstallCheckResult

    /**
     * Spotted a potential problem. [reason] must describe why the installation may fail.
     */
    data class MayFail(val reason: LocalizableString) : PreInstallCheckResult

    /**
     * Spotted a definite problem. [reason] must describe why the installation will fail.
     */
    data class WillFail(val reason: LocalizableString) : PreInstallCheckResult
}
