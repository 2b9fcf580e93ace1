/*
 * Expands a leading `~/` and environment-variable references in path strings. Names in %NAME% or
 * $NAME form come from the process environment, then from XDG defaults under the user home;
 * unknown names stay as written.
 */
@file:JvmName("ExpandablePathKt")

package com.jetbrains.toolbox.platform.paths

import com.jetbrains.app.os.Os
import okio.Path.Companion.toPath
import kotlin.text.Regex

private val Home = System.getProperty("user.home").toPath()

internal fun String.withResolvedUnixHomePath(): String {
  return if (startsWith("~/")) {
    val homeDir = System.getProperty("user.home")
    homeDir + removePrefix("~")
  }
  else {
    this
  }
}

internal fun String.withResolvedEnvironmentVariables(): String {
  return replace(Regex("%([A-Za-z0-9_]+)%")) {
    resolveEnvironmentVariable(it.groupValues[1], it.value)
  }.replace(Regex("\\$([A-Za-z0-9_]+)\\$?")) {
    resolveEnvironmentVariable(it.groupValues[1], it.value)
  }
}

private fun resolveEnvironmentVariable(name: String, substitution: String): String = when {
  // On Windows, HOME is read from USERPROFILE instead.
  Os.isWindows && name == "HOME" -> System.getenv("USERPROFILE")
  else -> System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: substitution
}

/**
 * Default values for XDG base directory variables that are not set in the environment.
 */
private fun defaultEnvironmentVariableValue(name: String): String? = when(name) {
  "XDG_CACHE_HOME" -> Home.resolve(".cache").toString()
  "XDG_DATA_HOME" -> Home.resolve(".local").resolve("share").toString()
  "XDG_CONFIG_HOME" -> Home.resolve(".config").toString()
  else -> null
}
