/*
 * Models the possible outcomes of an uninstall attempt as a sealed set of cases, so that a `when`
 * over them can be checked for completeness. Each case overrides toString with fixed English text.
 * Cases that carry data embed that data in the text. Running lists the processes it found, and
 * each process is flagged by whether it came from the tool directory.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.os.process.model.Pid

sealed interface UninstallResult {
    data object Success : UninstallResult {
        override fun toString(): String {
            return "Success"
        }
    }

    data class Running(val processes: List<Process>) : UninstallResult {
        override fun toString(): String {
            return "Running (${processes})"
        }

        /**
         * executablePath is private, so code outside Process cannot read it. As a constructor
         * property of a data class, it still counts in equals, hashCode and toString.
         */
        data class Process(
            val pid: Pid,
            val name: String?,
            private val executablePath: String?,
            val fromToolDirectory: Boolean
        )
    }

    data class Blocked(val by: String) : UninstallResult {
        override fun toString(): String {
            return "Blocked by $by"
        }
    }

    data object NotSupported : UninstallResult {
        override fun toString(): String {
            return "Uninstaller does not support this tool"
        }
    }

    data object UninstallerUnavailable : UninstallResult {
        override fun toString(): String {
            return "Uninstaller is unavailable"
        }
    }

    data object UninstallerStarted : UninstallResult {
        override fun toString(): String {
            return "Uninstaller started"
        }
    }

    data object DirectoryIsNotWritable : UninstallResult {
        override fun toString(): String {
            return "Tool directory is not writable"
        }
    }

    /**
     * reason is private here, unlike UnknownFailure's, so it is reachable only through toString
     * and equality.
     */
    data class UninstallerProcessFailure(private val reason: String) : UninstallResult {
        override fun toString(): String {
            return "Uninstaller process failure: $reason"
        }
    }

    data class UnknownFailure(val reason: String) : UninstallResult {
        override fun toString(): String {
            return "Failed to uninstall: $reason"
        }
    }
}
