/*
 * Keeps a value of any serializable type in a MutableStateFlow backed by a JSON file. The file is
 * read once at construction, and the given default is used when it is absent or cannot be decoded.
 * A coroutine launched in the supplied context then writes each value the flow emits back to that
 * file. Read and write failures are logged, not thrown.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.tools.image.ImageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink

import okio.FileSystem
import okio.Path
import okio.buffer

import org.tinylog.kotlin.Logger

import kotlin.coroutines.CoroutineContext

internal class CacheManagerImpl<T>(
  private val path: Path,
  private val serializer: KSerializer<T>,
  private val fileSystem: FileSystem,
  defaultValue: T,
  imageManager: ImageManager,
  override val coroutineContext: CoroutineContext,
) : CacheManager<T>, CoroutineScope {

  /**
   * Declared above cache because loadCache runs inside cache's initializer and would otherwise see
   * this property unset; unknown keys are ignored, and default-valued fields are left out of the
   * written file.
   */
  private val parser: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    isLenient = true
    prettyPrint = false
  }

  override val cache: MutableStateFlow<T> = MutableStateFlow(loadCache() ?: defaultValue)

  init {
    // Persist every change of the cached value to disk
    launch { cache.collectLatest { value -> saveToFile(value) } }
  }

  private fun loadCache(): T? {
    return if (fileSystem.exists(path)) {
      try {
        fileSystem.source(path).buffer().use { source ->
          parser.decodeFromBufferedSource(serializer, source).also {
            Logger.info("Retrieved from file: $path")
          }
        }
      } catch (t: Exception) {
        Logger.warn(t, "Could not decode cache from file: $path")
        null
      }
    } else {
      null
    }
  }

  internal fun saveToFile(value: T) {
    try {
      if (!fileSystem.exists(path)) {
        path.parent?.let { fileSystem.createDirectories(it) }
      }
      // Opens without mustCreate, so an existing file is truncated and rewritten in full.
      fileSystem.sink(path, false).buffer().use { parser.encodeToBufferedSink(serializer, value, it) }
    } catch (t: Exception) {
      Logger.warn(t, "Could not write projects to file: $path")
    }
  }
}
