package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import kotlinx.serialization.KSerializer
import okio.Path

/**
 * Creates the caches of the enterprise settings, each in its own file.
 */
interface EnterpriseCacheManagerFactory {
  fun <T> create(filePath: Path, serializationStrategy: KSerializer<T>, defaultValue: T): CacheManager<T>
}

class EnterpriseCacheManagerFactoryImpl(private val cacheManagerFactory: CacheManagerFactory) : EnterpriseCacheManagerFactory {
  /**
   * An absolute [filePath] stays where it is: the cache manager factory resolves the name against
   * its cache directory, and an absolute path resolves to itself.
   */
  override fun <T> create(filePath: Path, serializationStrategy: KSerializer<T>, defaultValue: T): CacheManager<T> =
    EnterpriseCacheManagerWithDefault(cacheManagerFactory.create(filePath.toString(), serializationStrategy, defaultValue), defaultValue)
}
