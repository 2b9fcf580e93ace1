/*
 * Gathers the Linux distribution details and the glibc version that make up a LinuxInfo.
 * Distribution details come from the first of three release files that exists and can be read,
 * each parsed with one regex per key. The glibc version comes from a JNA call into the C library,
 * and is "0" when that is unavailable.
 */
package com.jetbrains.app.os.internal

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.LinuxDistroInfo
import com.jetbrains.app.os.LinuxInfo
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.unknownLinuxDistroInfo
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File

internal object LinuxInfoProvider {
    private val LOG = Logger.tag("LinuxInfoProvider")

    fun getLinuxInfo(): LinuxInfo {
        val distroInfo = getDistroInfo()
        val glibcVersion = getGlibcVersion()
        return LinuxInfo(
            distroInfo = distroInfo,
            glibcVersion = glibcVersion,
        )
    }

    private fun getDistroInfo(): LinuxDistroInfo {
        val providers = arrayOf(
            EtcOsReleaseSource,
            UrsLibOsReleaseSource,
            LsbReleaseSource,
        )
        // Sources are tried in array order and the first non-null result wins; if none yields
        // info, unknownLinuxDistroInfo is returned.
        var info: LinuxDistroInfo? = null
        for (provider in providers) {
            info = provider.collectDistroInfo()
            if (info != null) break
        }
        if (info == null) {
            info = unknownLinuxDistroInfo
        }
        return info
    }

    /**
     * Values may be quoted; for example VERSION_ID="22.04" yields 22.04, while a non-numeric
     * VERSION_ID such as rolling does not match, leaving version empty.
     */
    private val EtcOsReleaseSource = RegexLinuxDistroInfoProvider(
        filename = "/etc/os-release",
        idRegex = Regex("^ID=\"?([^\"]*)\"?"),
        versionRegex = Regex("^VERSION_ID=\"?((\\d+\\.?)*\\d+)\"?"),
        nameRegex = Regex("^NAME=\"?([^\"]*)\"?"),
        prettyNameRegex = Regex("^PRETTY_NAME=\"?([^\"]*)\"?"),
    )

    /**
     * Same keys and regexes; only the path differs.
     */
    private val UrsLibOsReleaseSource = EtcOsReleaseSource.copy(
        filename = "/usr/lib/os-release",
    )

    /**
     * This file has no name keys, so name and prettyName both end up empty.
     */
    private val LsbReleaseSource = RegexLinuxDistroInfoProvider(
        filename = "/etc/lsb-release",
        idRegex = Regex("^DISTRIB_ID=\"?([^\"]*)\"?"),
        versionRegex = Regex("^DISTRIB_RELEASE=\"?((\\d+\\.?)*\\d+)\"?"),
        nameRegex = null,
        prettyNameRegex = null,
    )

    private data class RegexLinuxDistroInfoProvider(
        private val filename: String,
        private val idRegex: Regex,
        private val versionRegex: Regex,
        private val nameRegex: Regex?,
        private val prettyNameRegex: Regex?,
    ) {
        fun collectDistroInfo(): LinuxDistroInfo? {
            val file = File(filename)
            if (!file.exists()) return null
            try {
                val lines = file.readLines()

                // Each key takes its first matching line; id defaults to unknown when absent.
                val id = lines.firstNotNullOfOrNull { extractId(it) } ?: "unknown"
                val version = lines.firstNotNullOfOrNull { extractVersion(it) } ?: ""

                val name = lines.firstNotNullOfOrNull { extractName(it) } ?: ""
                val prettyName = lines.firstNotNullOfOrNull { extractPrettyName(it) } ?: name

                val distro = LinuxDistroInfo(id, version, name, prettyName)
                LOG.info("Linux distribution according to $filename: $distro")
                return distro
            } catch (e: Exception) {
                return null
            }
        }

        fun extractId(line: String): String? = match(line, idRegex)

        fun extractVersion(line: String): String? = match(line, versionRegex)

        fun extractName(line: String): String? = match(line, nameRegex)

        fun extractPrettyName(line: String): String? = match(line, prettyNameRegex)

        // Returns capture group 1, or null when the regex is null or the line does not match.
        private fun match(line: String, regex: Regex?): String? = regex
            ?.find(line)
            ?.groupValues
            ?.getOrNull(1)
    }

    private fun getGlibcVersion(): String =
        if (Os.isLinux) {
            // Catching Throwable also covers errors raised while loading the native library on
            // first access to LibC.instance.
            try {
                LibC.instance.gnu_get_libc_version()
            } catch (t: Throwable) {
                LOG.error("Unable to get glibc version", t)
                "0"
            }
        } else "0"

    internal interface LibC : Library {
        fun gnu_get_libc_version(): String

        companion object {
            val instance = Native.load("c", LibC::class.java) as LibC
        }
    }
}
