package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A value kept in a cache file: [cache] holds the current value, and every value set on it is
 * written back to the file.
 */
interface CacheManager<T> {
  val cache: MutableStateFlow<T>
}
