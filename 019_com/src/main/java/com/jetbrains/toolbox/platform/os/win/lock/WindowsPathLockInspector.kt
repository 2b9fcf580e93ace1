/*
 * Finds the processes that keep a path from being moved or deleted on Windows.
 * findBlockingProcesses first asks the process lister for processes running in the path, and only
 * when none are found does it search for file locks. That search goes through the requests map,
 * guarded by requestsMutex: one coroutine walks the tree for a path, callers for the same path
 * await its result, and callers for an overlapping path wait for it to finish and then retry. The
 * walk tests each node with a self-move and an exclusive open, and queries locking pids only for
 * nodes that test as locked.
 */
package com.jetbrains.toolbox.platform.os.win.lock

import com.intellij.community.wintools.getProcessLockedPath
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.os.process.model.Process
import com.jetbrains.toolbox.platform.os.win.utils.WindowsProcesses
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toSet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.CancellationException

class WindowsPathLockInspector(
    private val processLister: ProcessLister,
    private val fileSystem: FileSystem,
) : PathLockInspector {

    private val requestsMutex = Mutex()

    @VisibleForTesting
    internal val requests: MutableMap<Path, CompletableDeferred<Set<Pid>>> = LinkedHashMap()

    override suspend fun findBlockingProcesses(path: Path): List<Process> {
        val runningProcesses = processLister.listProcesses()
            .filter { it.isRunningIn(path) }
            .toList()

        // State validation showed that path is running somewhere
        if (runningProcesses.isNotEmpty()) return runningProcesses

        val runningPids = runningProcesses.map { it.pid }.toSet()
        val blockingPids = findBlockingPids(path) - runningPids
        val blockingProcesses = blockingPids.map {
            // A pid found only through a lock gets a Process built from its executable path alone.
            Process(
                pid = it,
                // We do not have any clue what process it is. Use executable path to communicate that.
                executablePath = WindowsProcesses.getExecutablePath(it)
            )
        }

        return runningProcesses + blockingProcesses
    }

    private suspend fun findBlockingPids(path: Path): Set<Pid> {
        // Synchronizes WindowsPathLockInspector.requests
        val (deferred: CompletableDeferred<Set<Pid>>, type: Type) = requestsMutex.withLock {
            // The lookup and any insert happen in one mutex section, so two callers for the same
            // path cannot both become New.
            val ongoing = requests[path]
            if (ongoing == null) {

                // Provide intersecting request if found.
                // Subdirectories may handle at top level locked path if we find them among the keys.
                val ongoingIntersecting = requests.entries.firstOrNull {
                    path.contains(it.key) || it.key.contains(path)
                }
                if (ongoingIntersecting != null) {
                    ongoingIntersecting.value to Type.Intersecting
                } else {
                    val new = CompletableDeferred<Set<Pid>>()
                    requests[path] = new
                    new to Type.New
                }
            } else {
                ongoing to Type.Ongoing
            }
        }

        return when (type) {
            Type.Ongoing -> {
                // Leverage in-flight request for searching from an identical path
                try {
                    deferred.await()
                } catch (e: CancellationException) {
                    // The in-flight request was cancelled; retry unless this coroutine is cancelled too
                    currentCoroutineContext().ensureActive()
                    // Retrying re-reads the map, so this caller may start the search itself if the
                    // cancelled one has removed its entry.
                    findBlockingPids(path)
                }
            }

            Type.Intersecting -> {
                // Initiate path-specific search after an in-flight request for an intersecting path has been processed
                deferred.join()
                // join returns on both success and failure, and the retry then checks the map
                // again for this exact path.
                findBlockingPids(path)
            }

            Type.New -> {
                try {
                    // The recursive walk emits pids into the flow, and toSet collapses a pid that
                    // locks several nodes into one entry.
                    val set = flow {
                        findBlockingPidsScoped(
                            downstream = this,
                            path = path
                        )
                    }.toSet()
                    deferred.complete(set)
                    set
                } catch (t: Throwable) {
                    // Failing the deferred makes awaiting Ongoing callers fail with the same
                    // error, and joining Intersecting callers simply retry.
                    deferred.completeExceptionally(t)
                    throw t
                } finally {
                    // Discard the synchronous listing result and allow future request
                    withContext(NonCancellable) {
                        // The removal runs under NonCancellable, so a cancelled search still
                        // releases its key and later calls are not stuck on a stale deferred.
                        requestsMutex.withLock {
                            requests.remove(path)
                        }
                    }
                }
            }
        }
    }

    private suspend fun findBlockingPidsScoped(
        downstream: FlowCollector<Pid>,
        path: Path
    ) {
        // A node that does not test as locked ends the walk for its whole subtree, so its children
        // are never queried.
        if (!isLocked(path)) return
        currentCoroutineContext().ensureActive()

        // A failed query is dropped by getOrNull, and the walk goes on to the children.
        val info = path.toNioPath().getProcessLockedPath()
        info.getOrNull()?.forEach {
            downstream.emit(
                Pid(
                it.pid()
            )
            )
        }

        // listOrNull yields null for a non-directory, which stops the recursion at files.
        val children = fileSystem.listOrNull(path)
        children?.forEach {
            findBlockingPidsScoped(
                downstream = downstream,
                path = it
            )
        }
    }

    @VisibleForTesting
    internal suspend fun isLocked(path: Path): Boolean {
        // A path that is not writable reports false at once. Otherwise a failed move of the path
        // onto itself counts as locked. Cancellation is rethrown rather than read as a lock, and a
        // successful move falls through to the open check.
        return fileSystem.isWritable(path) && (try {
            fileSystem.atomicMove(path, path)
            false
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            true
        } || isAlreadyOpened(path))
    }

    private fun isAlreadyOpened(path: Path): Boolean {
        // The path is opened for delete access with a share mode of 0, so the open fails if
        // another handle is already open on it; backup semantics lets directories be opened too.
        val handle = Kernel32.INSTANCE.CreateFile(
            path.toString(),
            WinNT.DELETE,
            0,
            null,
            WinNT.OPEN_EXISTING,
            WinNT.FILE_FLAG_BACKUP_SEMANTICS,
            null
        )
        if (WinBase.INVALID_HANDLE_VALUE == handle) {
            val err = Kernel32.INSTANCE.GetLastError()
            // Only these two error codes count as locked. Any other open failure reports false.
            return err == 32 || err == 5 // Access denied for dirs.
        }

        Kernel32.INSTANCE.CloseHandle(handle)
        return false
    }

    private enum class Type {
        Ongoing,
        Intersecting,
        New
    }
}
