/*
 * Keeps an in-memory map from image ids to decoded image data, or to a marker that loading failed,
 * and saves the tracked entries to two cache files so they survive restarts. The constructor
 * registers the instance as the singleton and, if either file exists, loads the JSON cache and
 * then the line-based older file. It then starts a coroutine that listens to trackedImageIds and
 * schedules a delayed write. Each write goes to a temp file that is atomically moved into place
 * under fileLock, and the JSON write is followed by rewriting the older file from the same
 * entries. Images enter the map from data URIs, file paths or caller loaders, keyed by a SHA-256
 * digest of the input or by an id the caller gives.
 */
package com.jetbrains.toolbox.platform.image.impl

import com.jetbrains.libraries.ex.kotlin.nio.file.atomicMoveTo
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.image.internal.fileExt
import com.jetbrains.toolbox.platform.image.internal.mediaType
import com.jetbrains.toolbox.platform.image.internal.trackedImageIds
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.toRawData
import com.jetbrains.toolbox.platform.security.SHA256
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.bufferedReader
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.use
import kotlin.text.toHexString
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * onExit receives the final flush routine, and coroutineScope hosts the debounced cache writer.
 */
internal class ImageManagerImpl(
  cacheDir: Path,
  private val oldCachePath: Path,
  onExit: (suspend () -> Unit) -> Unit,
  coroutineScope: CoroutineScope,
) : ImageManager {
  /**
   * The JSON cache lives in cacheDir, while oldCachePath holds the line-based format that is read
   * as a fallback and always rewritten.
   */
  private val cachePath = cacheDir.resolve("images.json")

  /**
   * Synchronize writing or reading the cache file
   */
  private val fileLock = Mutex()
  /**
   * Synchronize writing the temporary file with the cache data.
   * Should be locked for the whole duration of writing the temporary cache file
   */
  private val tempFileLock = Mutex()
  /**
   * Values are either CachedImage or NoImage. NoImage records a failed load, and getCachedImage
   * treats it as absent.
   */
  private val images = ConcurrentHashMap<ImageId, CacheValue>()

  init {
    ImageManager.INSTANCE = this

    // runBlocking blocks the constructing thread, but only when there is a file to load.
    if (cachePath.exists() || oldCachePath.exists()) {
      runBlocking {
        initFromCache()
      }
    }

    startWritingCache(coroutineScope, onExit)
  }

  private fun startWritingCache(cs: CoroutineScope, onExit: (suspend () -> Unit) -> Unit) {
    // This set is never cleared, so every write contains every id tracked since startup. Only the
    // writer coroutine touches it, and after that coroutine is joined, the exit routine does.
    val imageIdsToCache = HashSet<ImageId>()
    val writer = cs.launch {
      var writer: Job? = null
      // Every newly tracked image id restarts the delayed cache write
      for (imageId in trackedImageIds) {
        // An id that is already known does not restart the timer, so tracking the same id again
        // cannot postpone the write forever.
        if (imageId in imageIdsToCache) {
          continue
        }
        // Debounce: each new id cancels the pending write and starts a new one-minute delay. For
        // example, ids arriving at 0s and 30s produce one write at 90s.
        writer?.cancelAndJoin()
        imageIdsToCache.add(imageId)
        writer = launch {
          delay(1.minutes)
          writeCache(imageIdsToCache)
        }
      }
      // If the id stream ends, the job stays alive until the exit routine cancels it.
      awaitCancellation()
    }
    // The writer is cancelled first so that no delayed write overlaps the final one, and the
    // stream is closed before the last flush.
    onExit {
      writer.cancelAndJoin()
      trackedImageIds.close()
      writeCache(imageIdsToCache)
    }
  }

  /**
   * Ids that are unknown or marked NoImage are left out of the written cache.
   */
  private suspend fun writeCache(interestingIds: Set<ImageId>) {
    val imagesToCache = LinkedHashMap<ImageId, CacheValue.CachedImage>()
    for (id in interestingIds) {
      val cachedImage = getCachedImage(id) ?: continue
      imagesToCache[id] = cachedImage
    }

    // The temp file sits next to the target so the move stays within one directory.
    val tempFile = cachePath.resolveSibling("${cachePath.fileName}.tmp")
    tempFileLock.withLock {
      tempFile.createParentDirectories()
      try {
        tempFile.outputStream().use { outputStream ->
          Json.encodeToStream(
            cacheSerializer,
            imagesToCache,
            outputStream,
          )
        }
      } catch (e: Exception) {
        Logger.error(e, "Failed to write the image cache")
        // A failed write returns before the move, so both cache files keep their earlier contents.
        return
      }
    }

    // The move happens under fileLock so that readCache never sees a half-written file.
    fileLock.withLock {
      tempFile.atomicMoveTo(cachePath)
    }

    writePreviousCache(imagesToCache)
  }

  /**
   * A missing or unparsable cache yields an empty map, so startup still succeeds.
   */
  private suspend fun readCache(): Map<ImageId, CacheValue.CachedImage> {
    return fileLock.withLock {
      if (!cachePath.exists()) {
        return@withLock emptyMap()
      }
      try {
        cachePath.inputStream().use { inputStream ->
          Json.decodeFromStream(
            cacheSerializer,
            inputStream,
          )
        }
      } catch (e: Exception) {
        Logger.warn(e, "Failed to read the image cache")
        emptyMap()
      }
    }
  }

  private suspend fun initFromCache() {
    val cache = readCache()
    // Ids already loaded from JSON are passed in so the older file does not load them a second
    // time.
    val previousCache = readPreviousCache(cache.keys)
    images.putAll(cache)
    images.putAll(previousCache)
  }

  /**
   * The images parameter shadows the field. Entries are written in the map's iteration order.
   */
  private suspend fun writePreviousCache(images: Map<ImageId, CacheValue.CachedImage>) {
    val tempFile = oldCachePath.resolveSibling("${oldCachePath.fileName}.tmp")
    tempFileLock.withLock {
      tempFile.createParentDirectories()
      // One line per image: "<id> <file:// path or data URI>"
      tempFile.bufferedWriter().use { writer ->
        for ((id, cachedImage) in images) {
          writer.write(id.id)
          writer.write(" ")
          val sourcePath = cachedImage.sourcePath
          if (sourcePath != null) {
            writer.write("file://")
            writer.write(sourcePath.toString())
          } else {
            val imageData = cachedImage.imageData
            // An image without a source path is stored inline as a data URI built from its bytes
            // and media type.
            val dataUrl = DataUri.from(imageData.type.mediaType.presentation(), imageData.bytes)
            writer.write(dataUrl.value)
          }
          writer.write("\n")
        }
      }
    }

    fileLock.withLock {
      tempFile.atomicMoveTo(oldCachePath)
    }
  }

  /**
   * Lines without a space are ignored. Entries whose file or data URI can no longer be read are
   * dropped. Image files are read while fileLock is held.
   */
  private suspend fun readPreviousCache(alreadyExistingIds: Set<ImageId>): Map<ImageId, CacheValue.CachedImage> {
    return fileLock.withLock {
      if (!oldCachePath.exists()) {
        return@withLock emptyMap()
      }
      val result = HashMap<ImageId, CacheValue.CachedImage>()
      oldCachePath.bufferedReader().use { reader ->
        for (line in reader.lineSequence()) {
          val chunks = line.split(" ", limit = 2)
          if (chunks.size == 2) {
            val (key, value) = chunks
            val imageId = ImageId(key)
            if (imageId !in alreadyExistingIds) {
              fromOldFormat(value)?.let { result[imageId] = it }
            }
          }
        }
      }
      result
    }
  }

  /**
   * An unknown id and a NoImage entry both return null and log a warning.
   */
  override fun resolve(imageId: ImageId): ImageData? {
    val image = getCachedImage(imageId)
    if (image == null) {
      Logger.warn("Unknown image id: $imageId")
      return null
    }
    return image.imageData
  }

  override fun getPathOrNull(imageData: ImageId): Path? {
    val image = getCachedImage(imageData)
    return image?.sourcePath
  }

  private fun getCachedImage(imageId: ImageId): CacheValue.CachedImage? {
    return images[imageId] as? CacheValue.CachedImage
  }

  /**
   * The id is the hex SHA-256 of the URI text. Because computeIfAbsent is used, a given URI is
   * parsed once, and a failed parse is remembered as NoImage, so later calls return null without
   * parsing again.
   */
  override fun cacheImage(dataUri: DataUri): ImageId? {
    val digest = SHA256.apply { update(dataUri.value.toByteArray()) }.digest()
    val imageId = ImageId(digest.toHexString())
    val cached = images.computeIfAbsent(imageId) { _ ->
      val image = readImageData(dataUri, withMask = true)
      if (image != null) {
        CacheValue.CachedImage(image, null)
      } else {
        CacheValue.NoImage
      }
    }
    return if (cached == CacheValue.NoImage) {
      null
    } else {
      imageId
    }
  }

  /**
   * The digest covers both the path string and the mask flag, so the same file with and without a
   * mask gets two ids. The file is read again on every call.
   */
  override suspend fun convert(imagePath: Path, withMask: Boolean): ImageId? {
    val digest = SHA256.apply {
      update(imagePath.toString().toByteArray())
      update((if (withMask) 1 else 0).toByte())
    }.digest()
    val imageId = ImageId(digest.toHexString())
    val imageData = loadImage { readImageData(imagePath, withMask = withMask) }
    val cachedImage = if (imageData != null) {
      CacheValue.CachedImage(imageData, imagePath)
    } else {
      CacheValue.NoImage
    }
    // Overwrite the image if it already exists
    images[imageId] = cachedImage
    return if (imageData != null) {
      imageId
    } else {
      null
    }
  }

  /**
   * The caller picks the id. A failed load stores NoImage, which replaces any image previously
   * held under that id.
   */
  override suspend fun cacheImage(imageId: ImageId, loader: suspend () -> ImageData?): Boolean {
    val imageData = loadImage(loader)
    val cachedImage = if (imageData != null) {
      CacheValue.CachedImage(imageData, null)
    } else {
      CacheValue.NoImage
    }
    images[imageId] = cachedImage // force overwrite
    return imageData != null
  }

  /**
   * Cancellation is rethrown so that coroutine cancellation still propagates. Any other exception
   * is logged and turned into null.
   */
  private suspend fun loadImage(loader: suspend () -> ImageData?): ImageData? {
    return try {
      loader()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.error(e)
      null
    }
  }

  private suspend fun fromOldFormat(value: String): CacheValue.CachedImage? {
    if (value.startsWith("file://")) {
      // The path is resolved on the same file system as oldCachePath.
      val path = oldCachePath.fileSystem.getPath(value.removePrefix("file://"))
      val image = readImageData(path, withMask = true) ?: return null
      return CacheValue.CachedImage(image, path)
    }
    val image = readImageData(DataUri(value), withMask = true) ?: return null
    return CacheValue.CachedImage(image, null)
  }

  private fun readImageData(dataUri: DataUri, withMask: Boolean): ImageData? {
    val (mediaType, value) = dataUri.toRawData() ?: run {
      Logger.warn("Couldn't parse image data URI ${dataUri.value.take(100)}...")
      return null
    }
    // The media type must match an ImageType's presentation string exactly.
    val imageType = ImageType.entries.firstOrNull { it.mediaType.presentation() == mediaType } ?: run {
      Logger.warn("Unknown media type $mediaType for image data URI ${dataUri.value.take(100)}...")
      return null
    }
    return ImageData(value, imageType, withMask)
  }

  private suspend fun readImageData(imagePath: Path, withMask: Boolean): ImageData? {
    if (!imagePath.isAbsolute) {
      Logger.warn("Can't use relative path $imagePath to read image")
      return null
    }
    // The image type is chosen by file extension alone, before the file is read.
    val imageType = ImageType.entries.firstOrNull { it.fileExt.matches(imagePath.toOkioPath()) } ?: run {
      Logger.warn("Unknown extension for image file $imagePath")
      return null
    }

    return withContext(Dispatchers.IO) {
      // A missing file returns null without logging, while a read error is logged.
      if (!imagePath.exists()) null else try {
        ImageData(imagePath.readBytes(), imageType, withMask)
      } catch (e: Exception) {
        Logger.warn(e, "Couldn't read the image at $imagePath")
        null
      }
    }
  }
}
