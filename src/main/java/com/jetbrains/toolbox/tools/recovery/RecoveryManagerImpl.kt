package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.ResumeInstallation.Stage
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.recovery.State.Phase
import kotlin.reflect.KClass
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Finds the installations that the installation progress trackers left unfinished in
 * [recoveryDirectory] (a `*.state.json` file per installation), and, as the worker of the
 * Recovering state, resumes them: the move of the unpacked build when it had not finished, or only
 * the rest of the installation when it had. An installation that cannot be resumed has its state
 * file removed and the channel is refreshed instead.
 */
class RecoveryManagerImpl(
  private val recoveryDirectory: Path,
  private val fileSystem: FileSystem,
) : RecoveryManager, ChannelStateWorker<ChannelState.Recovering> {
  override val state: KClass<ChannelState.Recovering>
    get() = ChannelState.Recovering::class

  override fun retain(paths: Collection<Path>): MutableSet<Path> {
    val recoverable = mutableSetOf<Path>()
    for (stateFile in stateFiles()) {
      if (stateFile.state.installationDirectory in paths) {
        recoverable += stateFile.state.installationDirectory
      } else {
        // No channel installs into that directory any more, so its record is of no use.
        delete(stateFile.path)
      }
    }
    return recoverable
  }

  override fun getStateFile(installationDirectory: Path): StateFile? =
    stateFiles().firstOrNull { it.state.installationDirectory == installationDirectory }

  override suspend fun handle(state: ChannelState.Recovering): ChannelEvent {
    val stateFile = getStateFile(state.channel.installationDirectory)
      ?: return ChannelEvent.Failed()
    val recorded = stateFile.state
    val stage = when (recorded.phase) {
      // Nothing of the installed tool was touched yet.
      Phase.Init -> null
      // The move into the installation directory has to be done (again).
      Phase.BackupStarted, Phase.BackupFinished, Phase.MoveStarted -> Stage.BackupFinished
      Phase.MoveFinished -> Stage.MoveFinished
    }
    if (stage == null || (stage == Stage.BackupFinished && !fileSystem.exists(recorded.unpackedDirectory))) {
      Logger.info("The installation into ${recorded.installationDirectory} cannot be resumed from ${recorded.phase}")
      delete(stateFile.path)
      return ChannelEvent.Failed()
    }
    Logger.info("Resuming the installation of ${recorded.build.displayName} into ${recorded.installationDirectory} after ${recorded.phase}")
    return ChannelEvent.ResumeInstallation(
      channel = state.channel,
      unpackedDirectory = recorded.unpackedDirectory,
      build = recorded.build,
      stage = stage,
    )
  }

  private fun stateFiles(): List<StateFile> =
    (fileSystem.listOrNull(recoveryDirectory) ?: emptyList())
      .filter { it.name.endsWith(".state.json") }
      .mapNotNull { path ->
        try {
          StateFile(path, fileSystem.source(path).buffer().use { jsonx.decodeFromBufferedSource<State>(it) })
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read the installation state $path; removing it")
          delete(path)
          null
        }
      }

  private fun delete(path: Path) {
    try {
      fileSystem.delete(path)
    } catch (e: Exception) {
      Logger.warn(e, "Cannot delete $path")
    }
  }
}
