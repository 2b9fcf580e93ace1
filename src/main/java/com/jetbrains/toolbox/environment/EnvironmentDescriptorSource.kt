package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The environment file an administrator may put next to the installation: read at start and again
 * whenever it changes. A missing or unreadable file gives null (no rules beyond the defaults).
 */
class EnvironmentDescriptorSource(
  val environmentFile: Path,
  private val fileSystem: FileSystem,
) {
  private val _descriptor = MutableStateFlow(read())
  val descriptor: StateFlow<EnvironmentDescriptorDto?> = _descriptor.asStateFlow()

  suspend fun watchEnvironmentFileForChanges(fileSystemWatcher: FileSystemWatcher) {
    environmentFile.parent?.let(fileSystemWatcher::addWatchRoot)
    fileSystemWatcher.events.collect(FileChangeFilter({ _descriptor.value = read() }, this))
  }

  private fun read(): EnvironmentDescriptorDto? {
    if (!fileSystem.exists(environmentFile)) return null
    return try {
      jsonx.decodeFromString(EnvironmentDescriptorDto.serializer(), fileSystem.read(environmentFile) { readUtf8() })
    } catch (e: Exception) {
      Logger.warn(e, "Failed to read the environment descriptor $environmentFile")
      null
    }
  }
}

/** The provider used where no environment file applies: the defaults. */
class DummyEnvironmentDescriptorProvider : EnvironmentDescriptorProvider {
  override val descriptor: StateFlow<com.jetbrains.toolbox.environment.model.EnvironmentDescriptor> =
    MutableStateFlow(com.jetbrains.toolbox.environment.model.EnvironmentDescriptor()).asStateFlow()
}
