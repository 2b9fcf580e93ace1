package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.serialization.KSerializer
import okio.FileSystem

/**
 * Creates the cache managers of the app: each one keeps its value in [fileName] under the app's
 * cache directory and writes it back from a child of [coroutineScope].
 */
class CacheManagerFactoryImpl(
  private val fileSystem: FileSystem,
  private val imageManager: ImageManager,
  private val wellKnownPaths: WellKnownPaths,
  private val coroutineScope: CoroutineScope,
) : CacheManagerFactory {
  override fun <T> create(fileName: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> =
    CacheManagerImpl(
      path = wellKnownPaths.toolboxCacheLocation.resolve(fileName),
      serializer = serializer,
      fileSystem = fileSystem,
      defaultValue = defaultValue,
      imageManager = imageManager,
      coroutineContext = coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job),
    )
}
