package com.jetbrains.toolbox.io

import okio.Path

/** Hands out one shared, reference-counted [DirectoryWatcher] per directory. */
internal interface DirectoryWatcherProvider {
  /** Takes a reference on the watcher of [path], creating it on first use. */
  suspend fun takeWatcher(path: Path): DirectoryWatcher

  /** Gives back a reference that [takeWatcher] handed out. */
  suspend fun releaseWatcher(path: Path)
}

/** Runs [block] with the watcher of [path], released again when [block] ends. */
internal suspend fun <T> usingWatcher(provider: DirectoryWatcherProvider, path: Path, block: suspend (DirectoryWatcher) -> T): T {
  val watcher = provider.takeWatcher(path)
  try {
    return block(watcher)
  } finally {
    provider.releaseWatcher(path)
  }
}
