/*
 * Writes each installation phase change to a JSON state file, so an interrupted install leaves a
 * record for recovery. Each callback atomically transforms the in-memory state and then rewrites
 * the whole file. Finishing the installation sets the state to null, which deletes the file.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.tools.recovery.State.Phase
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicReference

internal class InstallationProgressTrackerImpl(
  private val targetPath: Path,
  private val stateFile: Path,
  initialState: State,
  private val fileSystem: FileSystem,
) : InstallationProgressTracker {

  /**
   * Null means finished. Because the phase callbacks use `?.copy`, any callback that comes after
   * the finish keeps the state null.
   */
  private val state = AtomicReference<State?>(initialState)

  override suspend fun backupStarted(target: Path?) {
    updateState { it?.copy(phase = Phase.BackupStarted, backupDirectory = target) }
  }

  override suspend fun backupFinished() {
    updateState { it?.copy(phase = Phase.BackupFinished) }
  }

  override suspend fun moveStarted(target: Path) {
    updateState { it?.copy(phase = Phase.MoveStarted, installationDirectory = target) }
  }

  override suspend fun moveFinished() {
    updateState { it?.copy(phase = Phase.MoveFinished) }
  }

  override suspend fun installationFinished() {
    updateState { null }
  }

  fun updateState(transform: (State?) -> State?) {
    try {
      // `updateAndGet` may run `transform` more than once when threads contend, so transforms must
      // stay free of side effects; plain copies are.
      val newState = state.updateAndGet { transform(it) }
      Logger.debug("Tool '${targetPath}' is in '${newState?.phase}' state")
      if (newState == null) {
        fileSystem.forceDeleteRecursively(stateFile)
      }
      else {
        // Creates the parent directories first, because the sink would fail if they were missing.
        stateFile.parent?.let { fileSystem.createDirectories(it) }
        fileSystem.sink(stateFile).buffer().use {
          jsonx.encodeToBufferedSink(newState, it)
        }
      }
    }
    catch (e: Exception) {
      Logger.error(e, "Failed to update the installation state.")
    }
  }
}
