/*
 * Finds the Windows processes that keep a directory tree busy. Processes running from inside the
 * path are returned first, and only when there are none is the tree walked to collect the pids of
 * processes holding locked entries open. Concurrent calls go through the shared requests map under
 * a mutex, so callers for the same path share one walk and overlapping paths wait for each other.
 */
package com.jetbrains.toolbox.platform.os.win.lock

import com.intellij.community.wintools.getProcessLockedPath
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.win.utils.WindowsProcesses
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toSet
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import kotlinx.coroutines.flow.FlowCollector

class WindowsPathLockInspector(
  private val processLister: ProcessLister,
  private val fileSystem: FileSystem,
  private val lockChecker: PathLockChecker,
) : PathLockInspector {
  /**
   * Defaults the lock checker to one backed by the same file system.
   */
  constructor(
    processLister: ProcessLister,
    fileSystem: FileSystem,
  ) : this(processLister, fileSystem, FileSystemPathLockChecker(fileSystem))

  override suspend fun findBlockingProcesses(path: java.nio.file.Path): List<com.jetbrains.toolbox.platform.os.process.model.Process> {
    val running =
      processLister
        .listProcesses()
        .filter { p -> p.isRunningIn(path) }
        .toList()
    // Processes running from inside the path are enough of an answer, so the costlier lock walk is
    // skipped.
    if (running.isNotEmpty()) {
      return running
    }

    val runningPids = running.map { it.pid }.toSet()
    val blockingPids = findBlockingPids(path.toOkioPath()) - runningPids

    val blockingProcesses =
      blockingPids.map { pid ->
        val executablePath = WindowsProcesses.getExecutablePath(pid)
        com.jetbrains.toolbox.platform.os.process.model.Process(pid, executablePath?.toNioPath())
      }
    return running + blockingProcesses
  }

  private suspend fun findBlockingPids(path: Path): Set<Pid> {
    // Reuse a request for the same path, wait for a request on an overlapping path, or start a new one.
    while (true) {
      // Holding the mutex makes lookup and insertion atomic, so two callers for one path can't
      // both start a walk.
      val (deferred, type) =
        requestsMutex.withLock {
          requests[path]?.let { it to Type.Ongoing } ?: run {
            val intersecting =
              requests.entries.firstOrNull { (k, _) -> path.contains(k) || k.contains(path) }

            intersecting?.value?.to(Type.Intersecting) ?: run {
              val created = CompletableDeferred<Set<Pid>>()
              requests[path] = created
              created to Type.New
            }
          }
        }

      when (type) {
        Type.Ongoing -> {
          try {
            return deferred.await()
          } catch (_: CancellationException) {
            // the awaited request was cancelled; retry unless this coroutine is cancelled as well
            currentCoroutineContext().ensureActive()
          }
        }
        // Waits for the overlapping walk to end with any outcome, then loops to look again.
        Type.Intersecting -> deferred.join()
        Type.New ->
          return try {
            // toSet drops duplicates when one process locks several entries.
            flow<Pid> { findBlockingPidsScoped(path) }.toSet().also { deferred.complete(it) }
          } catch (t: Throwable) {
            deferred.completeExceptionally(t)
            throw t
          } finally {
            // NonCancellable lets the entry be removed even after cancellation, so later calls
            // don't keep finding a finished request.
            withContext(NonCancellable) {
              requestsMutex.withLock { requests.remove(path) }
            }
          }
      }
    }
  }

  private suspend fun FlowCollector<Pid>.findBlockingPidsScoped(path: Path) {
    // An unlocked entry ends the walk for its whole subtree.
    if (!lockChecker.isLocked(path)) {
      return
    }

    // Lets a cancelled walk stop between entries.
    currentCoroutineContext().ensureActive()
    getProcessLockedPath(path.toNioPath()).getOrNull()?.forEach { processLockInfo ->
      emit(Pid(processLockInfo.pid()))
    }

    // listOrNull returns null for non-directories, ending recursion at files.
    fileSystem.listOrNull(path)?.forEach { child -> findBlockingPidsScoped(child) }
  }

  /**
   * Holds one entry per path whose walk is in progress; it is read and changed only under
   * requestsMutex.
   */
  @VisibleForTesting
  internal val requests: MutableMap<Path, CompletableDeferred<Set<Pid>>> = mutableMapOf()
  private val requestsMutex = Mutex()

  private enum class Type {
    Ongoing,
    Intersecting,
    New,
  }
}
