/*
 * Removes working-copy directories from disk and keeps a shared list of registered copies. Every
 * copy already listed in the cache is discarded at construction. Each discard launches a coroutine
 * that deletes the copy's tree recursively, then its parent directory, then removes the copy from
 * the list under a mutex. Path checks read the current list without locking.
 */
package com.jetbrains.toolbox.filesystem

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.manager.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class WorkingCopyManagerImpl(private val fileSystem: FileSystem, private val cacheManager: CacheManager<List<WorkingCopy>>, private val coroutineScope: CoroutineScope) :
  WorkingCopyManager {

  private val lock = Mutex()
  /**
   * This is the cache's own flow, so removing a copy here also changes the cached list.
   */
  private val existingCopies: MutableStateFlow<List<WorkingCopy>> = cacheManager.cache

  init {
    existingCopies.value.forEach { workingCopy ->
      discardChanges(workingCopy)
    }
  }

  override fun discardChanges(workingCopy: WorkingCopy) {
    coroutineScope.launch {
      fileSystem.deleteRecursively(workingCopy.path)
      val parent = workingCopy.path.parent
      if (parent == null) {
        Logger.warn {
          "Cannot delete parent directory for working copy '$workingCopy', parent is null"
        }
      }
      else {
        // Only the parent itself is deleted, not recursively.
        fileSystem.delete(parent)
      }

      deregister(workingCopy)
    }
  }

  override fun isWorkingCopy(path: Path): Boolean {
    // A path counts when any registered copy's path contains it, as decided by the imported
    // contains helper.
    return existingCopies.value.any { it.path.contains(path) }
  }

  private suspend fun deregister(workingCopy: WorkingCopy) {
    // The mutex serializes list removals made by concurrent discard coroutines.
    lock.withLock {
      existingCopies.update { it.minus(workingCopy) }
    }
  }
}
