/*
 * Detects the host OS once, at first use of OS, through JNA's Platform and precomputes the flags;
 * any other OS than Mac, Linux or Windows throws IllegalStateException.
 */
package com.jetbrains.toolbox.common.platform

import com.sun.jna.Platform

object OS {
    val type: Type
    val isLinux: Boolean
    val isMac: Boolean
    val isWindows: Boolean
    val isUnix: Boolean

    init {
        val osType = Platform.getOSType()
        type = when (osType) {
            Platform.MAC -> Type.Mac
            Platform.LINUX -> Type.Linux
            Platform.WINDOWS -> Type.Windows
            else -> throw IllegalStateException("Unknown OS type $osType")
        }

        isLinux = type === Type.Linux
        isMac = type === Type.Mac
        isWindows = type === Type.Windows
        // Both Mac and Linux count as Unix.
        isUnix = type === Type.Mac || type === Type.Linux
    }

    enum class Type {
        Windows,
        Linux,
        Mac
    }
}
