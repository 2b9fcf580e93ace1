/*
 * Keeps a small cache file in each item's install directory holding a path computed by the
 * subclass's resolvePath. cacheDescription writes it when an item is set up, and readDescription
 * reads it back once and deletes it, so removal acts on the path that was actually written.
 * onBaseImageItem clears that cache and the item's state file for a base image's directory.
 * Subclasses supply the pipeline callbacks and the path rule.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class ChannelController(private val settings: ChannelSettings) : PipelineHandler() {
  abstract override suspend fun handleItem(item: AppItem)

  abstract override suspend fun handleItemUpdate(item: AppItem, previous: AppItem)

  abstract override suspend fun prepareItem(item: AppItem)

  abstract override suspend fun cancelItem(item: AppItem)

  abstract override suspend fun cleanupItem(item: AppItem)

  /**
   * The path comes from resolvePath with the fallback name and is stored before returning, so a
   * later readDescription yields this same path even if the item's name data has changed.
   */
  protected fun cacheDescription(item: AppItem): String {
    val resolved = resolvePath(item, getFallbackName(item))
    getCacheFile(File(item.installPath)).writeText(resolved)
    return resolved
  }

  protected fun readDescription(item: AppItem): String {
    val cacheFile = getCacheFile(File(item.installPath))
    // A missing cache file, or one of 1024 bytes or more, is ignored and the path is recomputed
    // from the current item instead.
    val path = if (cacheFile.exists() && cacheFile.length() < 1024) {
      cacheFile.readText()
    } else {
      resolvePath(item, getFallbackName(item))
    }
    // Deleting after every read makes the cache one-shot: a second call recomputes the path.
    cacheFile.delete()
    return path
  }

  protected open fun getFallbackName(item: AppItem) = item.item.name

  /**
   * Yields an empty string when no settings are stored or customName is null, so callers test with
   * isEmpty.
   */
  protected fun findStoredDescription(item: AppItem) = settings.loadSettings(item)?.customName ?: ""

  override fun onBaseImageItem(baseImageFeedItem: BaseImageItem) {
    val identifier = baseImageFeedItem.installDir
    val cacheFile = getCacheFile(identifier)
    cacheFile.delete()
    // The state file is deleted only if it exists, while the cache file is deleted
    // unconditionally.
    val installedFile = AppItem.resolveStateFile(identifier)
    if (installedFile.exists()) installedFile.delete()
  }

  protected abstract fun resolvePath(item: AppItem, userFriendlyName: String): String

  /**
   * The cache file is always a fixed-name child of the given directory.
   */
  private fun getCacheFile(foo: File) = File(foo, strings[1])

  open fun reset() {
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Decodes the string table: each part is a run of length-prefixed chunks sharing one key.
    private fun decodeStrings(): Array<String> {
      val decoded = Array(5) { "" }
      var index = 0
      for ((data, firstLength, key) in listOf(Triple("", 4, 49), Triple("", 15, 101))) {
        var chunkLength = firstLength
        var offset = 0
        while (true) {
          decoded[index++] = decodeChunk(key, prepareChunk(data.substring(offset, offset + chunkLength)))
          offset += chunkLength
          if (offset >= data.length) break
          chunkLength = data[offset].code
          offset++
        }
      }
      return decoded
    }

    private fun prepareChunk(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with the key combined with a mask that cycles every 7 positions, and the
     * result is interned.
     */
    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 115
          1 -> 21
          2 -> 33
          3 -> 62
          4 -> 34
          5 -> 41
          else -> 96
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
