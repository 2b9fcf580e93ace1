package com.jetbrains.app.os

import com.jetbrains.app.os.internal.LinuxInfoProvider
import com.jetbrains.app.os.internal.WindowsInfoProvider
import java.nio.charset.Charset

/**
 * Sealed, so every implementation sits in this module and package, and code that switches on the
 * concrete type can list each OS case.
 */
sealed interface AdvancedOsInfo {

    val systemCharset: Charset

    /**
     * Represents detailed information about the operating system.
     *
     * This companion object currently has system-dependent subtypes and
     * the resulting type is visible only after [current] is accessed and only for the
     * current os.
     */
    companion object {
        /**
         * Retrieves the detailed information about the operating system.
         *
         * The concrete type implementing [AdvancedOsInfo] depends on the detected operating system:
         * - [WindowsInfo] for Windows systems
         * - [LinuxInfo] for Linux systems
         * - [MacInfo] for macOS systems
         */
        val current: AdvancedOsInfo by lazy {
            // The when has no else branch, so adding an Os entry will not compile until it is
            // handled here.
            when (Os.current) {
                Os.Windows -> WindowsInfoProvider.getWindowsInfo()
                Os.Mac -> MacInfo
                Os.Linux -> LinuxInfoProvider.getLinuxInfo()
            }
        }

        /**
         * Returns a string representation of key Operating System information.
         *
         * The format of the returned string depends on the current Operating System and includes
         * specific details such as version information or distribution details, if applicable.
         *
         * Examples:
         * - For Windows: `version=10.0.22631, display_version=23H2, charset=windows-1251`
         * - For Linux: `glibc=2.39, distro_id=ubuntu, distro_version=25.10, distro_name=Ubuntu 25.10`
         * - For Mac: `null`
         */
        val currentString: String? by lazy {
            when (Os.current) {
                Os.Windows -> WindowsInfoProvider.getWindowsInfo().let {
                    "version=${it.systemVersion}, " +
                            "display_version=${it.systemDisplayVersion}, " +
                            "charset=${it.systemCharset}"
                }

                // macOS has no extra details, so callers get null rather than an empty string.
                Os.Mac -> null

                Os.Linux ->
                    LinuxInfoProvider.getLinuxInfo().let {
                        val libcVer = it.glibcVersion
                        val distroId = it.distroInfo.id
                        val distroVer = it.distroInfo.version
                        // Prefers prettyName, then name, and falls back to "Unknown" when both are
                        // null, so distro_name is never printed as null.
                        val distroName = it.distroInfo.prettyName ?: it.distroInfo.name ?: "Unknown"

                        "glibc=$libcVer, " +
                                "distro_id=$distroId, " +
                                "distro_version=$distroVer, " +
                                "distro_name=$distroName"
                    }
            }
        }
    }
}
