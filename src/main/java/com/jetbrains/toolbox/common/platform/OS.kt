/*
 * Detects the operating system once, when the object is first initialized, using JNA. Exposes the
 * result both as an enum and as cached booleans.
 */
package com.jetbrains.toolbox.common.platform

import com.sun.jna.Platform

object OS {

    enum class Type {

        Windows,
        Linux,
        Mac;

        fun isLinux() = this == Linux
        fun isMac() = this == Mac
        fun isWindows() = this == Windows
        fun isUnix() = this == Linux || this == Mac
    }

    val type: Type

    /**
     * JvmName gives these getters distinct JVM names, so they do not clash with the
     * isLinux()-style functions below, which have the same signature.
     */
    @get:JvmName("isLinuxValue") val isLinux: Boolean
    @get:JvmName("isMacValue") val isMac: Boolean
    @get:JvmName("isWindowsValue") val isWindows: Boolean
    @get:JvmName("isUnixValue") val isUnix: Boolean

    // Callers ask both ways, as properties and as calls.
    fun isLinux(): Boolean = isLinux
    fun isMac(): Boolean = isMac
    fun isWindows(): Boolean = isWindows
    fun isUnix(): Boolean = isUnix

    init {
        val osType = Platform.getOSType()
        // Any other JNA OS type throws during object initialization, so the first access to OS
        // fails.
        type = when (osType) {
            Platform.MAC -> Type.Mac
            Platform.LINUX -> Type.Linux
            Platform.WINDOWS -> Type.Windows
            else -> error("Unknown OS type $osType")
        }

        isLinux = type.isLinux()
        isMac = type.isMac()
        isWindows = type.isWindows()
        isUnix = type.isUnix()
    }
}
