package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ProjectCache {

  private val lock = ReentrantLock()
  private val entries = HashMap<String, CachedProjects>()

  /**
   * determine whether a cached entry is mapped for this key.
   */
  fun contains(key: String) = lock.withLock { entries.containsKey(key) }

  /**
   * assigns a list of cached projects to the specified key in the lookup table.
   */
  open fun put2(key: String, value: CachedProjects) = lock.withLock { entries[key] = value }

  /**
   * returns copies of the projects cached for the specified key, or an empty list.
   */
  open fun getProjects(key: String): List<ProjectInfo> = lock.withLock { entries[key]?.projects?.map{ it.copy(items = it.items.toMutableList()) } ?: emptyList() }

  /**
   * return the last modification time of the cached entry for the key.
   */
  fun getLastModified(key: String) = lock.withLock { entries[key]?.lastModified ?: Long.MIN_VALUE }
}
