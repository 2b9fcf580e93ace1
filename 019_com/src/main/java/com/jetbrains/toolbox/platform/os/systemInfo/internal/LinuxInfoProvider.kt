/*
 * Builds a LinuxInfo from distribution details parsed out of release files and from the glibc
 * version read through JNA. getDistroInfo asks three regex-based sources in turn (/etc/os-release,
 * /usr/lib/os-release, /etc/lsb-release) and keeps the first non-null result, else
 * getUnknownLinuxDistroInfo. The glibc version is BuildNumber.ZERO off Linux or when the native
 * call throws.
 */
package com.jetbrains.toolbox.platform.os.systemInfo.internal

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.LinuxDistroInfo
import com.jetbrains.toolbox.platform.os.systemInfo.LinuxInfo
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.systemInfo.getUnknownLinuxDistroInfo
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import org.tinylog.kotlin.Logger

internal object LinuxInfoProvider {
  fun getLinuxInfo(): LinuxInfo {
    val distroInfo = getDistroInfo()
    val glibcVersion = getGlibcVersion()
    return LinuxInfo(distroInfo, glibcVersion)
  }

  private fun getDistroInfo(): LinuxDistroInfo {
    // Order sets priority: a source returns non-null whenever its file exists and reads, even if
    // no line matches, so an existing os-release shadows lsb-release.
    val sources = arrayOf(EtcOsReleaseSource, UrsLibOsReleaseSource, LsbReleaseSource)
    var info: LinuxDistroInfo?
    for (source in sources) {
      info = source.collectDistroInfo()
      if (info != null) return info
    }
    return getUnknownLinuxDistroInfo()
  }

  private val EtcOsReleaseSource = RegexLinuxDistroInfoProvider(
    filename = "/etc/os-release",
    idRegex = """^ID="?([^"]*)"?""".toRegex(),
    versionRegex = """^VERSION_ID="?((\d+\.?)*\d+)"?""".toRegex(),
    nameRegex = """^NAME="?([^"]*)"?""".toRegex(),
    prettyNameRegex = """^PRETTY_NAME="?([^"]*)"?""".toRegex()
  )

  private val UrsLibOsReleaseSource = EtcOsReleaseSource.copy(filename = "/usr/lib/os-release")

  /**
   * The null name regexes make name and prettyName empty strings for this source.
   */
  private val LsbReleaseSource = RegexLinuxDistroInfoProvider(
    filename = "/etc/lsb-release",
    idRegex = """^DISTRIB_ID="?([^"]*)"?""".toRegex(),
    versionRegex = """^DISTRIB_RELEASE="?((\d+\.?)*\d+)"?""".toRegex(),
    nameRegex = null,
    prettyNameRegex = null,
  )

  private data class RegexLinuxDistroInfoProvider(
    private val filename: String,
    private val idRegex: Regex,
    private val versionRegex: Regex,
    private val nameRegex: Regex?,
    private val prettyNameRegex: Regex?
  ) {
    fun collectDistroInfo(): LinuxDistroInfo? {
      val file = File(this.filename)
      if (file.exists()) {
        // Any read error is swallowed and falls through to return null, so the next source is
        // tried.
        try {
          val lines = file.readLines()
          val id = lines.firstNotNullOfOrNull(::extractId) ?: "unknown"
          // Version must be dotted digits: VERSION_ID="22.04" captures 22.04, while a non-numeric
          // value matches no line and leaves the version empty.
          val version = lines.firstNotNullOfOrNull(::extractVersion) ?: ""
          val name = lines.firstNotNullOfOrNull(::extractName) ?: ""
          // Without a PRETTY_NAME line, the plain name is reused.
          val prettyName = lines.firstNotNullOfOrNull(::extractPrettyName) ?: name
          val distro = LinuxDistroInfo(id, version, name, prettyName)
          Logger.info("Linux distribution according to $filename: $distro")
          return distro
        }
        catch (_: Exception) {
        }
      }
      return null
    }

    fun extractId(line: String): String? = line.match(idRegex)
    fun extractVersion(line: String): String? = line.match(versionRegex)
    fun extractName(line: String): String? = line.match(nameRegex)
    fun extractPrettyName(line: String): String? = line.match(prettyNameRegex)

    // Yields the first capture group, or null for a null regex or no match.
    private fun String.match(regex: Regex?): String? = regex?.let {
      return it.find(this)?.groupValues?.getOrNull(1)
    }
  }

  private fun getGlibcVersion(): BuildNumber {
    if (Os.isLinux) {
      try {
        // INSTANCE is loaded on first access here, so a failed libc load is caught below along
        // with call failures.
        return BuildNumber(LibC.INSTANCE.gnu_get_libc_version())
      }
      catch (t: Throwable) {
        Logger.error(t, "Unable to get glibc version")
      }
    }
    return BuildNumber.ZERO
  }

  @Suppress("FunctionName")
  private interface LibC : Library {
    fun gnu_get_libc_version(): String

    companion object {
      val INSTANCE = Native.load("c", LibC::class.java) as LibC
    }
  }
}
