/*
 * Decides and remembers how the application was installed. In install mode the command line's type
 * wins, falling back to APP. Otherwise a marker file in the Toolbox data location is read, and its
 * absence also means APP. writeInstallationType saves the enum name for later runs, and read or
 * write failures are rethrown as IllegalStateException naming the marker path.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path
import okio.buffer

class InstallationTypeTrackerImpl(
  private val commandLine: CommandLine,
  private val fileSystem: FileSystem,
  private val wellKnownPaths: WellKnownPaths
) : InstallationTypeTracker {
  private val markerFile: Path = wellKnownPaths.toolboxDataLocation.resolve(".installation-type")

  override fun detectInstallationType(): ApplicationStartType {
    return if (commandLine.isInstallMode) {
      // in install mode the installation type from the command line takes precedence
      commandLine.installType ?: ApplicationStartType.APP
    } else {
      readFromFile()
    }
  }

  private fun readFromFile(): ApplicationStartType {
    return if (!fileSystem.exists(markerFile)) {
      ApplicationStartType.APP
    } else {
      try {
        fileSystem.source(markerFile).buffer().use {
          val contents = it.readUtf8()
          // valueOf needs the exact name that writeInstallationType stores, with no trailing
          // newline or whitespace, or it throws.
          ApplicationStartType.valueOf(contents)
        }
      } catch (e: Exception) {
        throw IllegalStateException("Failed to read installation type from $markerFile", e)
      }
    }
  }

  override fun writeInstallationType(type: ApplicationStartType) {
    try {
      fileSystem.sink(markerFile).buffer().use {
        it.writeUtf8(type.name)
      }
    } catch (e: Exception) {
      throw IllegalStateException("Failed to write installation type to $markerFile", e)
    }
  }
}
