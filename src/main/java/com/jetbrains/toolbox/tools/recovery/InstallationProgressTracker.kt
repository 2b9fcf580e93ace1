package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.Path

/**
 * Records how far the installation of one build has come (backup, move), so that an installation
 * cut short by a crash or an exit can be recovered on the next start.
 */
interface InstallationProgressTracker {
  /** The current installation is being moved aside to [target] (null: no backup is kept). */
  suspend fun backupStarted(target: Path?)

  suspend fun backupFinished()

  /** The new files are being moved into [target]. */
  suspend fun moveStarted(target: Path)

  suspend fun moveFinished()

  /** The installation is over, whatever its outcome; nothing is left to recover. */
  suspend fun installationFinished()

  interface Factory {
    /** Starts tracking the installation of [build] from [unpackedPath] into [targetPath]. */
    fun installationStarted(build: ToolBuild, targetPath: Path, unpackedPath: Path): InstallationProgressTracker
  }
}
