package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Checks that the backup of a build can be installed again instead of being downloaded: the
 * backup directory must exist and hold the build's launch command. A backup that fails the check
 * makes the state machine download the build.
 */
class BackupVerificationStateWorker(
  private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.BackupVerifying> {
  override val state: KClass<ChannelState.BackupVerifying>
    get() = ChannelState.BackupVerifying::class

  override suspend fun handle(state: ChannelState.BackupVerifying): ChannelEvent {
    val backup = state.backupDirectory
    val command = state.build.build.command
    val valid = try {
      fileSystem.metadataOrNull(backup)?.isDirectory == true &&
        (command == null || fileSystem.exists(backup.resolve(command)))
    } catch (e: Exception) {
      Logger.warn(e, "Cannot read the backup at $backup")
      false
    }
    return if (valid) {
      ChannelEvent.VerificationSuccessful
    } else {
      Logger.warn("The backup at $backup does not hold build ${state.build.build.id}; downloading it instead")
      ChannelEvent.VerificationFailed
    }
  }
}
