/*
 * Turns the JDK WatchService into a flow of FileSystemWatcher events for okio paths. addWatchRoot
 * registers a directory and records its key-to-root mapping, and removeWatchRoot cancels the keys
 * for a root. A daemon thread blocks on the service, looks up the root for each signalled key, and
 * maps each event to CREATE, CHANGE, DELETE or DIRTY under that root. It then resets the key and
 * publishes through the shared flow. The map is concurrent because callers and the thread touch it
 * at once.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.nio.file.FileSystems
import java.nio.file.NoSuchFileException
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.Path as NioPath
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.tinylog.kotlin.Logger

internal class FileWatcher {

  /**
   * tryEmit never suspends the watcher thread, so once a slow subscriber leaves 16 events unread,
   * later events are dropped.
   */
  private val _events = MutableSharedFlow<FileSystemWatcher.Event>(extraBufferCapacity = 16)

  val events: SharedFlow<FileSystemWatcher.Event> = _events.asSharedFlow()

  private val watchRoots: MutableMap<WatchKey, Path> = ConcurrentHashMap()

  private val watchService = FileSystems.getDefault().newWatchService()

  init {
    thread(isDaemon = true) {
      while (true) {
        try {
          val watchKey = watchService.take()
          val basePath = watchRoots[watchKey]
          // Keys with no root in the map are reset and skipped instead of being reported.
          if (basePath == null) {
            watchKey.reset()
            continue
          }

          watchKey.pollEvents().forEach { event ->
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
              _events.tryEmit(FileSystemWatcher.Event(FileSystemWatcher.EventType.DIRTY, basePath))
              return@forEach
            }
            val eventPath = event.context() as? NioPath ?: return@forEach
            val operation = when (event.kind()) {
              StandardWatchEventKinds.ENTRY_CREATE -> FileSystemWatcher.EventType.CREATE
              StandardWatchEventKinds.ENTRY_MODIFY -> FileSystemWatcher.EventType.CHANGE
              StandardWatchEventKinds.ENTRY_DELETE -> FileSystemWatcher.EventType.DELETE
              else -> FileSystemWatcher.EventType.DIRTY
            }

            // The event context is a name relative to the registered directory, so only direct
            // children of the root are reported.
            val path = basePath / eventPath.fileName.toString()

            _events.tryEmit(FileSystemWatcher.Event(operation, path))
          }

          // Resetting lets the key be signalled again; without it, the root would go silent after
          // its first batch.
          watchKey.reset()
        }
        catch (e: InterruptedException) {
          Logger.warn("Stopping file system watcher")
        }
      }
    }
  }

  /** True when [root] is now watched. */
  fun addWatchRoot(root: Path): Boolean {
    Logger.debug("Adding watch for $root")

    return try {
      // Registering a directory already on this watch service returns its existing key, so the map
      // entry is just overwritten.
      val key = root.toNioPath().register(
        watchService,
        StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_MODIFY,
        StandardWatchEventKinds.ENTRY_DELETE,
      )

      watchRoots[key] = root
      true
    }
    catch (e: NoSuchFileException) {
      Logger.info("Failed to register watch root $root: no such file")
      false
    }
    catch (@Suppress("TooGenericExceptionCaught") ignored: Throwable) {
      Logger.error("Failed to register watch root $root")
      false
    }
  }

  fun removeWatchRoot(root: Path) {
    // Every key mapped to this root is cancelled, and a failure is logged rather than thrown.
    watchRoots.filterValues { registeredRoot ->
      registeredRoot == root
    }.forEach { (key, _) ->
      try {
        key.cancel()
      }
      catch (@Suppress("TooGenericExceptionCaught") ignored: Throwable) {
        Logger.error("Failed to unregister watch root $root")
      }
    }
  }
}
