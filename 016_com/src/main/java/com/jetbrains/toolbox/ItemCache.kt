/*
 * Keeps one ProjectSnapshot per repository id in a map guarded by a single ReentrantLock, so every
 * read and write runs under that lock; unknown ids yield an empty list or Long.MIN_VALUE.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ItemCache {

  private val lock = ReentrantLock()
  private val entries = hashMapOf<String, ProjectSnapshot>()

  fun containsEntry(repositoryId: String) =
      lock.withLock { entries.containsKey(repositoryId) }

  open fun putEntry(repositoryId: String, entry: ProjectSnapshot) {
    lock.withLock { entries[repositoryId] = entry }
  }

  open fun getItems(repositoryId: String): List<ToolItem> =
      lock.withLock {
        // Each returned item gets its own page list, so callers adding pages leave the cached item
        // unchanged; labels still share the cached list.
        entries[repositoryId]?.projects?.map { it.copy(pages = it.pages.toMutableList()) } ?: listOf<ToolItem>()
      }

  // oldest possible timestamp when nothing is cached for the repository
  fun getTimestamp(repositoryId: String) =
      lock.withLock {
        entries[repositoryId]?.lastModified ?: Long.MIN_VALUE
      }

}
