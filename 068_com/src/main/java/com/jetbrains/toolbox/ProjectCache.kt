/*
 * Keeps project lists and their modification stamps per key in a concurrent map that subclasses
 * may replace or override.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

open class ProjectCache {
  protected var cache = ConcurrentHashMap<String, ProjectCacheItem>()

  fun cached(key: String) = cache.containsKey(key)

  open fun update(key: String, value: ProjectCacheItem) {
    cache[key] = value
  }

  // Returns copies whose open items are detached from the cached lists
  open fun getProjects(key: String): List<Project> =
    cache[key]?.projects?.map { it.copy(openItems = it.openItems.toMutableList()) } ?: emptyList()

  /**
   * An unknown key yields Long.MIN_VALUE, which is older than any other stamp.
   */
  fun lastModified(key: String) = cache[key]?.lastModified ?: Long.MIN_VALUE
}
