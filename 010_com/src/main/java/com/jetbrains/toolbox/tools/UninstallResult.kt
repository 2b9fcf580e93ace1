/*
 * A sealed, serializable set of outcomes for an uninstall attempt on a tool. Each case overrides
 * toString with a readable message, so logging or displaying a result prints that text instead of
 * the generated data-class form.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable

@Serializable
sealed interface UninstallResult {

    @Serializable
    data object Success : UninstallResult {
        override fun toString(): String {
            return "Success"
        }
    }

    @Serializable
    data class Running(val pid: Pid) : UninstallResult {
        override fun toString(): String {
            return "Running"
        }
    }

    @Serializable
    data class Blocked(val by: String) : UninstallResult {
        override fun toString(): String {
            return "Blocked by $by"
        }
    }

    @Serializable
    data object NotSupported : UninstallResult {
        override fun toString(): String {
            return "Uninstaller does not support this tool"
        }
    }

    @Serializable
    data object UninstallerUnavailable : UninstallResult {
        override fun toString(): String {
            return "Uninstaller is unavailable"
        }
    }

    @Serializable
    data object UninstallerStarted : UninstallResult {
        override fun toString(): String {
            return "Uninstaller started"
        }
    }

    @Serializable
    data object DirectoryIsNotWritable : UninstallResult {
        override fun toString(): String {
            return "Tool directory is not writable"
        }
    }

    @Serializable
    data class UninstallerProcessFailure(private val reason: String) : UninstallResult {
        override fun toString(): String {
            return "Uninstaller process failure: $reason"
        }
    }


    @Serializable
    data class UnknownFailure(private val reason: String) : UninstallResult {
        override fun toString(): String {
            return "Failed to uninstall: $reason"
        }
    }


}
