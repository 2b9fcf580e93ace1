/*
 * Closed set of launch outcomes, so a when over it can be exhaustive. Success and AlreadyRunning
 * do not override equals, so they compare by identity, not by pid. Failed compares exit code and
 * error by value.
 */
package com.jetbrains.toolbox.api.remoteDev.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed interface ToolLaunchResult {
    class Success(val pid: Long) : ToolLaunchResult
    class AlreadyRunning(val pid: Long) : ToolLaunchResult
    class Failed(val exitCode: Int?, val error: LocalizableString?) : ToolLaunchResult {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Failed

            if (exitCode != other.exitCode) return false
            if (error != other.error) return false

            return true
        }

        override fun hashCode(): Int {
            // A null exit code hashes like exit code 0. The hashes collide, but equals still tells
            // the two apart.
            var result = exitCode ?: 0
            result = 31 * result + (error?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Failed(exitCode=$exitCode, error=$error)"
        }
    }
}
