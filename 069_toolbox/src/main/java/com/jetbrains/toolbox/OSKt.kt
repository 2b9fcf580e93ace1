@file:JvmName("OSKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS as PlatformOs
import com.jetbrains.toolbox.feed.PathWithVariables
import kotlin.text.Regex
import okio.Path
import okio.Path.Companion.toPath

/**
 * %VAR% is expanded first, then $VAR or $VAR$ in the result, so a value from the first pass that
 * contains $NAME is expanded again.
 */
val PathWithVariables.expanded: Path
  get() =
    Regex("%([A-Za-z0-9_]+)%").replace(value) { result ->
      val variableName = result.groupValues[1]
      resolveEnvironmentVariable(variableName, result.value)
    }
      .let { pathString ->
        Regex("\\$([A-Za-z0-9_]+)\\$?").replace(pathString) { result ->
          val variableName = result.groupValues[1]
          resolveEnvironmentVariable(variableName, result.value)
        }
      }
      .toPath()

private fun resolveEnvironmentVariable(variableName: String, rawValue: String): String {
  return if (PlatformOs.isWindows && variableName == "HOME") {
    System.getenv("USERPROFILE")
  } else {
    // Lookup order: environment, then XDG defaults, then the original text (for example "%FOO%")
    // left unchanged.
    System.getenv(variableName)
      ?: defaultEnvironmentVariableValue(variableName)
      ?: rawValue
  }
}

/**
 * Returns default values for certain environment variables.
 */
private fun defaultEnvironmentVariableValue(variableName: String): String? {
  // These match the XDG Base Directory defaults under the user's home.
  return when (variableName) {
    "XDG_CACHE_HOME" -> StandardPaths.home.resolve(".cache").toString()
    "XDG_DATA_HOME" -> StandardPaths.home.resolve(".local").resolve("share").toString()
    "XDG_CONFIG_HOME" -> StandardPaths.home.resolve(".config").toString()
    else -> null
  }
}

val UnknownLinuxDistro = LinuxDistro("unknown", "", null, null)

val linuxOsReleaseInfo: LinuxDistro by lazy {
  assertNotMainThread("java.io.File.exists()")

  // Sources are tried in this order, and the first non-null result wins.
  for (source in arrayOf(etcOsReleaseSource, ursLibOsReleaseSource, lsbReleaseSource)) {
    val sourceInfo = source.collectDistroInfo()
    if (sourceInfo != null) {
      return@lazy sourceInfo
    }
  }

  return@lazy UnknownLinuxDistro
}

private val etcOsReleaseSource =
  RegexLinuxDistroInfoProvider(
    "/etc/os-release",
    idRegex = "^ID=\"?([^\"]*)\"?".toRegex(),
    versionRegex = "^VERSION_ID=\"?((\\d+\\.?)*\\d+)\"?".toRegex(),
    idLikeRegex = "^NAME=\"?([^\"]*)\"?".toRegex(),
    prettyNameRegex = "^PRETTY_NAME=\"?([^\"]*)\"?".toRegex(),
  )

private val ursLibOsReleaseSource = etcOsReleaseSource.copy(path = "/usr/lib/os-release")

private val lsbReleaseSource =
  RegexLinuxDistroInfoProvider(
    "/etc/lsb-release",
    idRegex = "^DISTRIB_ID=\"?([^\"]*)\"?".toRegex(),
    versionRegex = "^DISTRIB_RELEASE=\"?((\\d+\\.?)*\\d+)\"?".toRegex(),
    idLikeRegex = null,
    prettyNameRegex = null,
  )
