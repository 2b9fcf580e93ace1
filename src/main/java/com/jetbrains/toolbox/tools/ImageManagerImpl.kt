/*
 * Keeps an in-memory map from image ids to decoded image bytes and persists it across runs in two
 * files: a JSON cache and a line-based legacy cache. Construction loads both files, with JSON
 * entries taking precedence, and then starts a coroutine that rewrites both files whenever
 * trackedImageIds yields an id not seen before. An exit hook performs one last write. Images enter
 * the map from data URIs, file paths or caller-supplied loaders. Failed loads are stored as
 * NoImage, so lookups for those ids return null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.platform.security.SHA256
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.trackedImageIds
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.toRawData
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.image.mediaType
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.text.toHexString

internal class ImageManagerImpl(
    private val fileSystem: FileSystem,
    cacheDir: Path,
    private val oldCachePath: Path,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope,
) : ImageManager {
    /**
     * New-format JSON cache; oldCachePath holds the legacy text format.
     */
    private val cachePath = cacheDir / "images.json"
    /**
     * Held while moving a finished temp file over either cache file and while reading either file,
     * so readers never see a half-written file.
     */
    private val fileLock = Mutex()
    /**
     * Serialises writing the shared temp files, since concurrent writers would otherwise
     * interleave output into the same .tmp path.
     */
    private val tempFileLock = Mutex()
    /**
     * Values are either CachedImage or NoImage; NoImage records a failed load so it is not retried
     * by cacheImage(DataUri).
     */
    private val images = ConcurrentHashMap<ImageId, CacheValue>()

    init {
        // INSTANCE is assigned before the cache is loaded.
        ImageManager.INSTANCE = this

        if (fileSystem.exists(cachePath) || fileSystem.exists(oldCachePath)) {
            // Blocks the constructor until both cache files are read, so lookups made right after
            // construction already see persisted images.
            runBlocking { initFromCache() }
        }

        startWritingCache(coroutineScope, exitTrigger)
    }

    private fun startWritingCache(cs: CoroutineScope, exitTrigger: ExitTrigger) {
        // Grows as ids arrive and is passed by reference to every writeCache call, including the
        // final one at exit.
        val imageIdsToCache = HashSet<ImageId>()
        val writer = cs.launch {
            var writerJob: Job? = null

            for (imageId in trackedImageIds) {
                if (imageId in imageIdsToCache) continue

                // Each new id cancels the running write and starts a fresh one with the larger
                // set, so only the latest write runs to completion.
                writerJob?.cancelAndJoin()
                imageIdsToCache.add(imageId)
                writerJob = launch { writeCache(imageIdsToCache) }
            }

            // Keeps the writer alive after trackedImageIds ends, so the exit hook's cancelAndJoin
            // is what stops it.
            awaitCancellation()
            // no need to cancel the active writer job - that's done on exit
        }

        exitTrigger.beforeExit {
            // The writer is stopped first so it cannot race the final writeCache below.
            writer.cancelAndJoin()
            trackedImageIds.close()
            writeCache(imageIdsToCache)
        }
    }

    internal suspend fun writeCache(interestingIds: Set<ImageId>) {
        // Ids with no CachedImage, either absent or NoImage, are left out of the files.
        val imagesToCache = LinkedHashMap<ImageId, CacheValue.CachedImage>().apply {
            for (imageId in interestingIds) {
                val value = getCachedImage(imageId) ?: continue
                put(imageId, value)
            }
        }

        val tempFile = (cachePath.toString() + ".tmp").toPath()
        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }

            try {
                fileSystem.sink(tempFile).buffer().use { sink ->
                    @OptIn(ExperimentalSerializationApi::class)
                    Json.encodeToBufferedSink(cacheSerializer, imagesToCache, sink)
                }
            } catch (e: Exception) {
                Logger.error(e, "Failed to write the image cache")
                // On a serialisation failure neither cache file is replaced and the legacy file is
                // not written.
                return
            }
        }

        fileLock.withLock {
            // The file is written in full under a temp name and then moved into place, so
            // cachePath is either the old or the new complete file.
            fileSystem.atomicMove(tempFile, cachePath)
        }

        writePreviousCache(imagesToCache)
    }

    private suspend fun readCache(): Map<ImageId, CacheValue.CachedImage> = fileLock.withLock {
        if (!fileSystem.exists(cachePath)) {
            return emptyMap()
        }

        try {
            fileSystem.source(cachePath).buffer().use { source ->
                @OptIn(ExperimentalSerializationApi::class)
                Json.decodeFromBufferedSource(cacheSerializer, source)
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to read the image cache")
            // A corrupt or unreadable JSON file is treated as an empty cache rather than failing
            // construction.
            emptyMap()
        }
    }

    private suspend fun initFromCache() {
        val cache = readCache()
        // Ids already present in the JSON cache are skipped, so the legacy file only contributes
        // entries the new file lacks.
        val previousCache = readPreviousCache(cache.keys)
        images.putAll(cache)
        images.putAll(previousCache)
    }

    // Legacy cache format: one "<id> <file://path or data URI>" entry per line
    private suspend fun writePreviousCache(images: Map<ImageId, CacheValue.CachedImage>) {
        val tempFile = (oldCachePath.toString() + ".tmp").toPath()
        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }

            fileSystem.sink(tempFile).buffer().use { sink ->
                for ((id, cachedImage) in images) {
                    sink.writeUtf8(id.id)
                    sink.writeUtf8(" ")
                    if (cachedImage.sourcePath != null) {
                        sink.writeUtf8("file://")
                        sink.writeUtf8(cachedImage.sourcePath.toString())
                    } else {
                        val imageData = cachedImage.imageData
                        val dataUrl = DataUri.from(imageData.type.mediaType.presentation(), imageData.bytes)
                        sink.writeUtf8(dataUrl.value)
                    }
                    sink.writeUtf8("\n")
                }
            }
        }

        fileLock.withLock {
            fileSystem.atomicMove(tempFile, oldCachePath)
        }
    }

    private suspend fun readPreviousCache(
        alreadyExistingIds: Set<ImageId>
    ): Map<ImageId, CacheValue.CachedImage> = fileLock.withLock {
        if (!fileSystem.exists(oldCachePath)) {
            return emptyMap()
        }

        HashMap<ImageId, CacheValue.CachedImage>().apply {
            fileSystem.source(oldCachePath).buffer().use { source ->
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: continue
                    // limit = 2 splits only at the first space, so "k a b" gives key "k" and value
                    // "a b". A line with no space yields one part and is skipped.
                    val (key, value) = line.split(" ", limit = 2)
                        .takeIf { it.size == 2 } ?: continue
                    val imageId = ImageId(key)

                    if (alreadyExistingIds.contains(imageId)) continue

                    // Entries whose file or data URI can no longer be loaded are dropped rather
                    // than stored as NoImage.
                    val cachedImage = fromOldFormat(value) ?: continue

                    put(imageId, cachedImage)
                }
            }
        }
    }

    override fun resolve(imageId: ImageId): ImageData? {
        // Both an unknown id and a NoImage entry come back null here and are logged as unknown.
        val value = getCachedImage(imageId)
        if (value == null) {
            Logger.warn("Unknown image id: $imageId")
            return null
        }

        return value.imageData
    }

    override fun getPathOrNull(imageData: ImageId): Path? {
        return getCachedImage(imageData)?.sourcePath
    }

    /**
     * The safe cast turns NoImage into null.
     */
    private fun getCachedImage(imageId: ImageId): CacheValue.CachedImage? = images[imageId] as? CacheValue.CachedImage

    override fun cacheImage(dataUri: DataUri): ImageId? {
        val digest = SHA256
        digest.update(dataUri.value.toByteArray())
        // The id is the hex digest of the whole URI text, so identical URIs map to one entry.
        val imageId = ImageId(digest.digest().toHexString())

        // computeIfAbsent parses a given URI at most once. A URI that fails to parse stays
        // NoImage, and later calls return null without reparsing.
        val value = images.computeIfAbsent(imageId) {
            val imageData = readImageData(dataUri, withMask = true)
            if (imageData != null) CacheValue.CachedImage(imageData, null) else CacheValue.NoImage
        }

        return if (value == CacheValue.NoImage) null else imageId
    }

    override suspend fun convert(imagePath: Path, withMask: Boolean): ImageId? {
        val digest = SHA256
        digest.update(imagePath.toString().toByteArray())
        // The mask flag is hashed in, so one path gives two distinct ids for withMask true and
        // false.
        digest.update(if (withMask) 1 else 0)
        val imageId = ImageId(digest.digest().toHexString())

        val imageData = loadImage { readImageData(imagePath, withMask) }

        // Unlike cacheImage(DataUri), this always reloads and overwrites, even when the id is
        // already present.
        images[imageId] = imageData?.let { CacheValue.CachedImage(it, imagePath) } ?: CacheValue.NoImage

        return imageId.takeIf { imageData != null }
    }

    /**
     * Uses the caller's id, and a failed load replaces any earlier image under that id with
     * NoImage.
     */
    override suspend fun cacheImage(imageId: ImageId, loader: suspend () -> ImageData?): Boolean {
        val imageData = loadImage(loader)

        images[imageId] = when (imageData) {
            null -> CacheValue.NoImage
            else -> CacheValue.CachedImage(imageData, null)
        }

        return imageData != null
    }

    private suspend fun loadImage(loader: suspend () -> ImageData?): ImageData? {
        return try {
            loader()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates. Any other error
            // is logged and becomes a null image.
            throw e
        } catch (e: Throwable) {
            Logger.error(e)
            null
        }
    }

    private suspend fun fromOldFormat(value: String): CacheValue.CachedImage? {
        if (value.startsWith("file://")) {
            val path = value.removePrefix("file://").toPath()
            val imageData = readImageData(path, withMask = true) ?: return null
            return CacheValue.CachedImage(imageData, path)
        }

        val imageData = readImageData(DataUri(value), withMask = true) ?: return null

        return CacheValue.CachedImage(imageData, null)
    }

    private fun readImageData(dataUri: DataUri, withMask: Boolean): ImageData? {
        val (mediaType, data) = dataUri.toRawData() ?: run {
            // Only the first 100 characters of the URI are logged, since data URIs can be very
            // long.
            Logger.warn("Couldn't parse image data URI ${dataUri.value.take(100)}...")
            return null
        }

        // The URI's media type must equal some ImageType's mediaType presentation exactly.
        // Otherwise the URI is rejected.
        val imageType = ImageType.entries.find { it.mediaType.presentation() == mediaType }
        if (imageType == null) {
            Logger.warn("Unknown media type $mediaType for image data URI ${dataUri.value.take(100)}...")
            return null
        }

        return ImageData(data, imageType, withMask)
    }

    private suspend fun readImageData(imagePath: Path, withMask: Boolean): ImageData? {
        if (imagePath.isRelative) {
            Logger.warn("Can't use relative path $imagePath to read image")
            return null
        }

        // The type is chosen from the path's extension, not from the file contents.
        val imageType = ImageType.entries.find { it.fileExtension.matches(imagePath) }
        if (imageType == null) {
           Logger.warn("Unknown extension for image file $imagePath")
            return null
        }

        return withContext(Dispatchers.IO) {
            // A missing file returns null without a log message, unlike the other failures here.
            if (!fileSystem.exists(imagePath)) return@withContext null

            try {
                val bytes = fileSystem.source(imagePath).buffer().use { it.readByteArray() }
                ImageData(bytes, imageType, withMask)
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't read the image at $imagePath")
                null
            }
        }
    }
}
