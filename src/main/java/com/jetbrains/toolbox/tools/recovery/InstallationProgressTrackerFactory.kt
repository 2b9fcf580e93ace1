/*
 * Creates a progress tracker for one tool installation. If the recovery manager already holds a
 * state file for the target path, it resumes from that file and its saved state. Otherwise it
 * starts at the Init phase and writes to a newly chosen file in the directory.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.recovery.State.Phase
import okio.FileSystem
import okio.Path
import kotlin.random.Random
import kotlin.random.nextULong

internal class InstallationProgressTrackerFactory(
  private val directory: Path,
  private val fileSystem: FileSystem,
  private val recoveryManager: RecoveryManager,
) : InstallationProgressTracker.Factory {

  override fun installationStarted(build: ToolBuild, targetPath: Path, unpackedPath: Path): InstallationProgressTracker {
    val existingFile = recoveryManager.getStateFile(targetPath)
    val stateFilePath = existingFile?.path ?: findNewPath(targetPath.name)
    val state = existingFile?.state ?: State(Phase.Init, targetPath, unpackedPath, null, build)
    return InstallationProgressTrackerImpl(targetPath, stateFilePath, state, fileSystem)
  }

  private fun findNewPath(prefix: String): Path {
    val rng = Random.Default
    // Draws random 64-bit hex suffixes until a name is free, for example
    // "<prefix>-3fa9c1.state.json". The sequence is endless, so it ends only when a free name is
    // found.
    return generateSequence { rng.nextULong().toString(16) }
      .map { directory / "$prefix-$it.state.json" }
      .first { !fileSystem.exists(it) }
  }
}
