package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

/**
 * A cache of what the organization's settings made Toolbox do; [reset] forgets it when the machine
 * leaves the organization.
 */
open class EnterpriseCacheManager<T>(private val cacheManager: CacheManager<T>) : CacheManager<T> {
  override val cache: MutableStateFlow<T>
    get() = cacheManager.cache

  /**
   * Sets the value the cache was created with, which is written back to its file.
   */
  fun reset() {
    if (cacheManager is EnterpriseCacheManagerWithDefault<T>) {
      cacheManager.cache.value = cacheManager.defaultValue
    } else {
      Logger.warn("The enterprise cache ${this::class.simpleName} has no default value to reset to")
    }
  }
}

/**
 * A cache made by [EnterpriseCacheManagerFactory], which keeps the value it starts with.
 */
internal class EnterpriseCacheManagerWithDefault<T>(
  delegate: CacheManager<T>,
  val defaultValue: T,
) : CacheManager<T> by delegate
