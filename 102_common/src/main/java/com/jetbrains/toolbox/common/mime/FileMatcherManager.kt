/*
 * Maps file names to media types through three tables, seeded at initialization by
 * initDefaultNameMatchers and extended by registerMediaTypeFileMatchers. Lookups try the extension
 * first, then the full name, then the name without its extension.
 */
package com.jetbrains.toolbox.common.mime

import com.jetbrains.toolbox.platform.mime.MediaType
import okio.Path

internal object FileMatcherManager {

  private val extensionCache: MutableMap<String, MediaType> = mutableMapOf()
  private val nameCache = mutableMapOf<String, MediaType>()
  private val nameWithoutExtensionCache = mutableMapOf<String, MediaType>()

  fun getMediaType(file: Path): MediaType? {
    // For "archive.tar.gz" the keys are "gz", then "archive.tar.gz", then "archive.tar". A name
    // without a dot gives "" as the extension and the whole name as the last key.
    return extensionCache[file.name.substringAfterLast('.', "")]
           ?: nameCache[file.name]
           ?: nameWithoutExtensionCache[file.name.substringBeforeLast('.')]
  }

  /**
   * Registering the same key again replaces the earlier media type.
   */
  internal fun registerMediaTypeFileMatchers(fileNameMatchers: Array<FileNameMatcher>, mediaType: MediaType, priority: Int) {
    fileNameMatchers.forEach {
      when (it) {
        is FileNameMatcher.Extension -> extensionCache[it.extension] = mediaType
        is FileNameMatcher.Name -> nameCache[it.fileName] = mediaType
        is FileNameMatcher.NameWithoutExtension -> nameWithoutExtensionCache[it.nameWithoutExtension] = mediaType
      }
    }
  }

  init {
    initDefaultNameMatchers()
  }
}
