/*
 * Expands environment-variable references in a PathWithVariables string into an okio Path.
 * Windows-style %NAME% tokens are replaced first, then Unix-style $NAME tokens in the result. Each
 * name goes through resolveEnvironmentVariable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.platform.os.systemInfo.Os

import okio.Path
import okio.Path.Companion.toPath

val PathWithVariables.expanded: Path
  get() {
    val regex = Regex("%([A-Za-z0-9_]+)%")
    val replacedWindowsStyle = regex.replace(value) {
      resolveEnvironmentVariable(it.groupValues[1], it.value)
    }
    // The closing $ is optional, so $HOME/x and $HOME$/x both match HOME, and in the second form
    // the trailing $ is consumed too.
    val regexUnix = Regex("\\$([A-Za-z0-9_]+)\\$?")
    return regexUnix.replace(replacedWindowsStyle) {
      resolveEnvironmentVariable(it.groupValues[1], it.value)
    }.toPath()
  }

private fun resolveEnvironmentVariable(name: String, fallback: String): String {
  // On Windows, HOME is read from USERPROFILE and returned directly, skipping the default and
  // fallback chain below.
  if (Os.isWindows && name == "HOME") return System.getenv("USERPROFILE")
  // Lookup order is the real variable, then a built-in default, then the token text itself, so an
  // unknown %FOO% stays "%FOO%".
  return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: fallback
}

private fun defaultEnvironmentVariableValue(name: String): String? {
  // Only three XDG names get defaults, built under StandardPaths.home; for example, XDG_DATA_HOME
  // becomes home/.local/share.
  return when (name) {
    "XDG_DATA_HOME" -> StandardPaths.home.resolve(".local").resolve("share").toString()
    "XDG_CONFIG_HOME" -> StandardPaths.home.resolve(".config").toString()
    "XDG_CACHE_HOME" -> StandardPaths.home.resolve(".cache").toString()
    else -> null
  }
}
