/*
 * Classifies the running OS into three families from the os.name property and caches both the
 * family and os.version on first use. It also builds a display string that prefers Linux
 * distribution details from AdvancedOsInfo.current.
 */
package com.jetbrains.app.os

/**
 * Represents the Operating System family. Do not use this class for detailed information about the OS.
 */
enum class Os(
    val kernelName: String,
) {
    Windows("Windows"),
    Linux("Linux"),
    Mac("macOS")

    ;
    val isWindows get() = this == Windows
    val isLinux get() = this == Linux
    val isMac get() = this == Mac

    val isUnix get() = this == Linux || this == Mac

    companion object {
        val current: Os by lazy {
            fromString(System.getProperty("os.name"))
        }

        val currentVersion: String by lazy {
            System.getProperty("os.version")
        }

        val isWindows get() = current.isWindows
        val isLinux get() = current.isLinux
        val isMac get() = current.isMac

        val isUnix get() = current.isUnix

        /**
         * Reads an os.name value: anything naming Windows or Mac OS, else Linux.
         */
        private fun fromString(osName: String): Os = when {
            osName.startsWith("Windows", ignoreCase = true) -> Windows
            // Example: "Mac OS X" and "Darwin" both match here, while a name such as "FreeBSD"
            // falls through to Linux.
            osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true) -> Mac
            else -> Linux
        }

        /**
         * Recomputed on every read, though AdvancedOsInfo.current behind it is cached. Example: a
         * Linux distro with id ubuntu and version 24.04 gives "ubuntu 24.04 (Linux <os.version>)".
         * Windows returns the raw os.name and uses defaultRes only if that property is null.
         */
        val currentNameAndVersion: String get() {
            val defaultRes = "${current.kernelName} $currentVersion"
            val currentOsInfo = AdvancedOsInfo.current
            val linuxInfo = if (currentOsInfo is LinuxInfo) currentOsInfo else null
            return if (linuxInfo != null)
                if (linuxInfo.distroInfo != unknownLinuxDistroInfo)
                    "${linuxInfo.distroInfo.id} ${linuxInfo.distroInfo.version} ($defaultRes)"
                else defaultRes
            else if (currentOsInfo == MacInfo)
                defaultRes
            else
                System.getProperty("os.name") ?: defaultRes
        }
    }
}
