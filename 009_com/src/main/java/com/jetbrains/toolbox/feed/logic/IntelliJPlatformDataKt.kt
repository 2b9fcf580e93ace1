/*
 * Resolves the default IDE directories stored in a DefaultConfigDirectories into File objects,
 * expanding environment variables in each stored path string. getDefaultDirectory maps a property
 * key onto one of the four getters, and each getter wraps a single field.
 */
@file:JvmName("IntelliJPlatformDataKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.DefaultConfigDirectories

import java.io.File

fun DefaultConfigDirectories.getDefaultDirectory(name: String): File {
  // Keys are matched exactly; any other key returns a File built from an empty string, never null
  // or an exception.
  return when (name) {
    "idea.plugins.path" -> getDefaultPluginsDirectory()
    "idea.system.path" -> getDefaultSystemDirectory()
    "idea.log.path" -> getDefaultLogsDirectory()
    "idea.config.path" -> getDefaultConfigDirectory()
    else -> File("")
  }
}

fun DefaultConfigDirectories.getDefaultSystemDirectory(): File {
  return File(system.expandEnvironmentVariables())
}

fun DefaultConfigDirectories.getDefaultConfigDirectory(): File {
  return File(config.expandEnvironmentVariables())
}

fun DefaultConfigDirectories.getDefaultPluginsDirectory(): File {
  return File(plugins.expandEnvironmentVariables())
}

fun DefaultConfigDirectories.getDefaultLogsDirectory(): File {
  return File(logs.expandEnvironmentVariables())
}
