/*
 * Finds the text file that lists disabled plugins for a tool instance. Its location depends on
 * which concrete resolver type is passed in.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.intellij.FrontendIntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import org.tinylog.kotlin.Logger

suspend fun ToolInstance.getDisabledPluginsPath(intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver): Path? =
  when (intellijDirectoriesPathResolver) {
    is IntellijDirectoriesPathResolverImpl -> {
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      configDir?.resolve("disabled_plugins.txt")
    }

    is FrontendIntellijDirectoriesPathResolverImpl -> {
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      // The frontend file sits next to the resolved configuration directory, not inside it. The
      // result is null if either the directory or its parent is null.
      configDir?.parent?.resolve("disabled_plugins_frontend.txt")
    }

    else -> {
      // Any other resolver type gets the standard layout, and a warning is logged.
      Logger.warn("Unknown IntellijDirectoriesPathResolver subtype. Using default disabled_plugins.txt location")
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      configDir?.resolve("disabled_plugins.txt")
    }
  }
