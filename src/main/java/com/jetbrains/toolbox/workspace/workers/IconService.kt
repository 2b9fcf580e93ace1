/*
 * Translates image ids to URL strings and back, and remembers each pair in two concurrent maps
 * that are never cleared. An id becomes the file URI of its image file, or of a copy written into
 * the cache directory under a content-hash name. A URL becomes an id only when it is a file URI
 * that the image manager can convert.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.security.sha256
import fleet.util.async.catching
import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IconService(private val imageManager: ImageManager, val iconCacheDir: Path) {
  private val urlByImage = ConcurrentHashMap<ImageId, String>()
  private val imageByUrl = ConcurrentHashMap<String, ImageId>()
  
  /**
   * A null id, or an image with no path, no data or a failed save, gives null and caches nothing.
   */
  suspend fun getUrl(imageId: ImageId?): String? {
    imageId ?: return null
    urlByImage[imageId]?.let { return it }
    val url = fileUrlFor(imageId) ?: return null
    associate(imageId, url)
    return url
  }
  
  suspend fun resolve(url: String?): ImageId? {
    url ?: return null
    imageByUrl[url]?.let { return it }
    val path = localPathOrNull(url) ?: return null
    val id = imageManager.convert(path, false) ?: return null
    associate(id, url)
    return id
  }

  private suspend fun fileUrlFor(imageId: ImageId): String? {
    imageManager.getPathOrNull(imageId)?.let { return it.toUri().toString() }
    val data = imageManager.resolve(imageId) ?: return null
    // No file on disk for this image: write its bytes into the cache, named by content hash
    val dst = iconCacheDir.resolve(cacheFileName(data.bytes, data.type))
    return catching { saveFile(dst, data) }
      .fold(onSuccess = { dst.toUri().toString() }, onFailure = { null })
  }
  
  private suspend fun saveFile(dst: Path, data: ImageData) {
    withContext(Dispatchers.IO) {
      // The same bytes and type give the same name, so an existing file already holds this content
      // and is reused.
      if (Files.notExists(dst)) {
        Files.createDirectories(iconCacheDir)
        val tmp = Files.createTempFile(iconCacheDir, "icon", ".tmp")
        try {
          Files.write(tmp, data.bytes)
          // The atomic move keeps a half-written icon from appearing under the final name; losing
          // a race to another writer is swallowed below.
          Files.move(tmp, dst, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: FileAlreadyExistsException) {
        } finally {
          Files.deleteIfExists(tmp)
        }
      }
    }
  }

  private fun associate(imageId: ImageId, url: String) {
    urlByImage[imageId] = url
    imageByUrl[url] = imageId
  }

  private companion object {
    /**
     * For example, PNG bytes give the hex SHA-256 digest followed by ".png".
     */
    fun cacheFileName(bytes: ByteArray, type: ImageType): String {
      return "${sha256(bytes).toHexString()}${type.extension}"
    }

    val ImageType.extension: String
      get() = when (this) {
        ImageType.SVG -> ".svg"
        ImageType.PNG -> ".png"
      }

    fun localPathOrNull(url: String): Path? {
      return runCatching {
        val uri = URI(url)
        // A non-file scheme, a missing scheme, a malformed URI or a path Paths.get rejects all
        // yield null.
        if (uri.scheme.equals("file", ignoreCase = true)) Paths.get(uri) else null
      }.getOrNull()
    }
  }
}
