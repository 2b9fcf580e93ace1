/*
 * Reference-counts interest in one directory and keeps it registered as a watch root on the shared
 * FileWatcher while any reference is held. The first take launches registration in the coroutine
 * scope, and the last release launches unregistration. If the directory does not exist yet,
 * registration waits on a watcher for its parent until the directory appears, then adds the root.
 * A state flow records progress and lets a pending registration notice that it has been abandoned.
 */
package com.jetbrains.toolbox.io

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class DirectoryWatcher(
  /**
   * The path to watch.
   */
  private val path: Path,
  private val fileSystem: FileSystem,
  private val watcher: FileWatcher,
  private val provider: DirectoryWatcherProvider,
  private val onDestroy: suspend () -> Unit,
  private val coroutineScope: CoroutineScope,
) {
  private enum class State {
    Init,
    Registering,
    Registered,
    Unregistering,
    Unregistered,
    Invalid
  }

  /**
   * Only the 0→1 and 1→0 transitions start registration or unregistration; other counts just log.
   */
  private val refCounter = AtomicInteger()

  /**
   * Other instances also filter on this flow while this one serves as their parent directory's
   * watcher.
   */
  private val state = MutableStateFlow(State.Init)

  fun take() {
    val prevRefs = refCounter.getAndIncrement()
    if (prevRefs == 0) {
      // we transitioned from un-referenced state, so we must take an action,
      // like actually registering the watcher
      register()
    }
    trace("Taken")
  }

  fun release() {
    val refs = refCounter.decrementAndGet()
    if (refs == 0) {
      // the last reference has been released, so the watcher has to be removed
      unregister()
    }
    trace("Released")
  }

  private fun register() = coroutineScope.launch {
    setState(State.Registering)
    var directory: Path
    // Repeats because a wait can end without the directory existing, so existence is checked again
    // on each pass.
    while (true) {
      if (isExistingDirectory(path)) {
        directory = path
        break
      }

      val parentDirectory = path.parent
      if (parentDirectory == null) {
        Logger.error("Failed to track '$path' directory creation as its parent is null.")
        setState(State.Invalid)
        return@launch
      }

      trace("directory doesn't exist, registering tracker for the parent directory '$parentDirectory'")

      // wait until the directory appears, the parent watcher settles or this watcher leaves the registering state
      usingWatcher(provider, parentDirectory) { parentDirectoryWatcher ->
        merge(
          watcher.events.filter {
            it.file == path && isExistingDirectory(path)
          }, parentDirectoryWatcher.state.filter {
            it != State.Registering && isExistingDirectory(path)
          }, state.filter {
            it != State.Registering
          }
        ).first()
      }

      // Unregistration changed the state while waiting, so stop without adding a root.
      if (state.value != State.Registering) {
        return@launch
      }
    }

    val added = watcher.addWatchRoot(directory)
    if (added) {
      setState(State.Registered)
      Logger.debug("Added watch root '$directory'")
    } else {
      // Invalid is not Registered, so a later unregister skips removeWatchRoot.
      setState(State.Invalid)
    }
  }

  private fun unregister(): Job = coroutineScope.launch {
    val prevState = state.value
    setState(State.Unregistering)

    onDestroy()

    // Only a completed registration added a root; releasing while still Registering skips removal.
    if (prevState == State.Registered) {
      watcher.removeWatchRoot(path)
      Logger.debug("Removed watch root '$path'")
    }

    setState(State.Unregistered)
  }

  /**
   * A failure reading metadata counts as absent, but cancellation is rethrown so the coroutine
   * still stops.
   */
  private fun isExistingDirectory(dir: Path): Boolean = try {
    fileSystem.metadataOrNull(dir)?.isDirectory ?: false
  } catch (c: CancellationException) {
    throw c
  } catch (t: Throwable) {
    false
  }

  private fun setState(state: State) {
    this.state.value = state
  }

  private fun trace(msg: String) {
    Logger.trace("'$path', ${state.value}, refs=${refCounter.get()}: $msg")
  }
}
