package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okio.Path

/**
 * The watcher the modules get: a watched path is reported through the watcher of its directory,
 * which waits for the directory to appear when it does not exist yet.
 */
internal class SafeFileWatcher(
  private val fileWatcher: FileWatcher,
  private val directoryWatcherProvider: DirectoryWatcherProvider,
  private val coroutineScope: CoroutineScope,
) : FileSystemWatcher {
  override val events: SharedFlow<FileSystemWatcher.Event> get() = fileWatcher.events

  override fun addWatchRoot(path: Path) {
    fileWatcher.addWatchRoot(path)
  }

  override fun watch(vararg paths: Path) {
    paths.mapNotNull { it.parent }.forEach { directory ->
      coroutineScope.launch { directoryWatcherProvider.takeWatcher(directory) }
    }
  }

  override fun stopWatching(vararg paths: Path) {
    paths.mapNotNull { it.parent }.forEach { directory ->
      coroutineScope.launch { directoryWatcherProvider.releaseWatcher(directory) }
    }
  }
}
