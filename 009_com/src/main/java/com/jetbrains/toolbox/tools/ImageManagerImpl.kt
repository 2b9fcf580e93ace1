/*
 * Turns images from data URLs or absolute file paths into ImageData, deduplicated by a content
 * hash, and lets ImageData be serialized as that hash id alone. Loaded images live in a concurrent
 * map keyed by id. Each id the serializer encodes or decodes is added to a state flow, and a
 * background coroutine periodically writes "id uri" lines for those ids to the cache file. At
 * construction a legacy URI-per-line file is imported and deleted, then the cache file is loaded
 * before the constructor returns, so decoding can resolve ids persisted earlier.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class ImageManagerImpl(
    private val fileSystem: FileSystem,
    private val cachePath: Path,
    coroutineContext: CoroutineContext,
    oldCachePath: Path?,
) : ImageManager {
    /**
     * Held around every read of cachePath and around the move that replaces it, so readCache never
     * sees a half-replaced file.
     */
    private val fileLock = Mutex()

    /**
     * Serializes writers of the shared ".tmp" file, so two writes cannot interleave their lines.
     */
    private val tempFileLock = Mutex()

    /**
     * Read by the background writer while convert, getPathOrNull and deserialize use it, hence a
     * concurrent map.
     */
    private val images: MutableMap<ImageId, ImageWithSource> = ConcurrentHashMap()

    /**
     * Only ever grows through update with "+", so each rewrite lists every id serialized or
     * deserialized since construction.
     */
    private val idsToCache = MutableStateFlow<Set<ImageId>>(emptySet())

    private val scope = CoroutineScope(coroutineContext)

    init {
        // Legacy lines carry no id, so each image is read and hashed again to rebuild its key;
        // unreadable URIs are skipped.
        if (oldCachePath != null && fileSystem.exists(oldCachePath)) {
            fileSystem.read(oldCachePath) {
                while (!exhausted()) {
                    val uri = readUtf8Line() ?: continue
                    val source = ImageSource.fromUri(uri) ?: continue
                    val imageData = source.readImageData() ?: continue
                    val key = key(imageData)
                    images[key] = ImageWithSource(imageData, source)
                }
            }
            fileSystem.delete(oldCachePath)
        }
        if (fileSystem.exists(cachePath)) {
            // Blocks so cached images are in the map before any deserialize call can look them up.
            runBlocking {
                initFromCache()
            }
        }
        scope.launch {
            // sample emits the latest set at most once per second, and collectLatest may cancel a
            // write still running when a newer set arrives.
            idsToCache
                .sample(1.seconds)
                .collectLatest { idsToCache ->
                    val cache = readCache { it }
                    val newCachePath = "$cachePath.tmp".toPath()
                    tempFileLock.withLock {
                        fileSystem.write(newCachePath) {
                            idsToCache.forEach { id ->
                                val source = images[id]?.imageSource?.toUri()
                                    ?: cache[id]
                                    ?: return@forEach
                                // Matches readCache's split on the first space, so a URI may
                                // itself contain spaces.
                                writeUtf8("$id $source\n")
                            }
                        }
                    }
                    fileLock.withLock {
                        // Replaces the cache in one step, so a reader sees either the old or the
                        // new file.
                        fileSystem.atomicMove(newCachePath, cachePath)
                    }
                }
        }
        // Published only after the cache is loaded and the writer is started.
        ImageManager.INSTANCE = this
    }

    private suspend fun initFromCache() {
        images.putAll(
            readCache { uri ->
                val img = ImageSource.fromUri(uri)?.readImageWithSource()
                // Data URL images keep their data but lose their source in memory; the writer then
                // copies their URI from the existing file.
                if (img?.imageSource is ImageSource.DataUrlSource) {
                    img.copy(imageSource = null)
                } else {
                    img
                }
            }
        )
    }

    /**
     * A missing file yields an empty map; lines without a space or whose transform returns null
     * are skipped, and a repeated id keeps its last value.
     */
    private suspend fun <Value : Any> readCache(transform: (String) -> Value?): Map<ImageId, Value> {
        val cache = mutableMapOf<ImageId, Value>()
        fileLock.withLock {
            if (fileSystem.exists(cachePath)) {
                fileSystem.read(cachePath) {
                    while (!exhausted()) {
                        val line = readUtf8Line() ?: continue
                        val chunks = line.split(" ", limit = 2)
                        if (chunks.size == 2) {
                            val key = chunks[0]
                            val uri = chunks[1]
                            val converted = transform(uri) ?: continue
                            cache[ImageId(key)] = converted
                        }
                    }
                }
            }
        }
        return cache
    }

    override fun convert(dataUrl: DataUrl): ImageData? {
        return getOrAdd(ImageSource.of(dataUrl))
    }

    override fun convert(imagePath: Path): ImageData? {
        return getOrAdd(ImageSource.of(imagePath))
    }

    override fun getPathOrNull(imageData: ImageData): Path? {
        val iconId = key(imageData)
        // Only path-backed images give a path; unknown ids and data URL images give null.
        return (images[iconId]?.imageSource as? ImageSource.PathSource)?.value
    }

    private fun getOrAdd(source: ImageSource): ImageData? {
        val icon = source.readImageData() ?: return null
        val iconId = key(icon)
        // The first source stored for an id wins: the same PNG read from two paths returns the
        // first ImageData, and getPathOrNull reports the first path.
        val inCache = images.putIfAbsent(iconId, ImageWithSource(icon, source))?.imageData
        return inCache ?: icon
    }

    override val serializer: KSerializer<ImageData> = object : KSerializer<ImageData> {
        private val delegateSerializer = ImageId.serializer().nullable

        override val descriptor: SerialDescriptor =
            SerialDescriptor("ImageData", delegateSerializer.descriptor)

        override fun serialize(encoder: Encoder, value: ImageData) {
            val iconId = value?.let { key(it) }
            if (iconId != null) {
                // Recording the id here is what makes the writer persist this image.
                idsToCache.update {
                    it + iconId
                }
            }
            // Encoded as a nullable ImageId, matching the descriptor built from the same
            // serializer.
            encoder.encodeSerializableValue(delegateSerializer, iconId)
        }

        override fun deserialize(decoder: Decoder): ImageData {
            val iconId = decoder.decodeSerializableValue(delegateSerializer)
            val key = iconId?.value
            if (key != null) {
                idsToCache.update {
                    it + ImageId(key)
                }
                // This throws when the id was never loaded, even though the id is still kept
                // for caching.
                return images[ImageId(key)]?.imageData
                    ?: throw SerializationException("Unknown image id $key")
            }
            // Reached only when a null id was encoded.
            throw SerializationException("Missing image id")
        }
    }

    // Identifies an image by the SHA-256 of its content and type
    internal fun key(imageData: ImageData): ImageId = ImageId(
        SHA256.apply {
            update(imageData.content)
            // Adding the type ordinal gives the same bytes under two image types two different
            // ids.
            update(imageData.type.ordinal.toByte())
        }.digest().toHex()
    )

    private fun ImageSource.readImageWithSource(): ImageWithSource? {
        val imageData = readImageData() ?: return null
        return ImageWithSource(imageData = imageData, imageSource = this)
    }

    private fun ImageSource.readImageData(): ImageData? = when (this) {
        is ImageSource.DataUrlSource -> readDataUrl(value)
        is ImageSource.PathSource -> readImageData(value)
    }

    private fun readDataUrl(dataUrl: DataUrl): ImageData? {
        val (mediaType, rawData) = mediaTypeToRawData(dataUrl) ?: run {
            // Only the first 100 characters are logged, keeping large embedded images out of the
            // log.
            Logger.warn("Couldn't parse image data URI ${dataUrl.value.take(100)}...")
            return null
        }
        // The type must match the parsed media type exactly, or the image is rejected.
        val type = ImageType.values().firstOrNull { it.mediaType == mediaType } ?: run {
            Logger.warn("Unknown media type $mediaType for image data URI ${dataUrl.value.take(100)}...")
            return null
        }
        return ImageData(content = rawData, type = type)
    }

    private fun readImageData(path: Path): ImageData? {
        // Relative paths are rejected before any file access.
        if (path.isRelative) {
            Logger.warn("Can't use relative path $path to read image")
            return null
        }
        // A missing file returns null without logging.
        if (!fileSystem.exists(path)) {
            return null
        }
        // The type comes from the file extension, not the file content.
        val type = ImageType.values().firstOrNull { type ->
            type.fileExtension.matches(path)
        }
        if (type == null) {
            Logger.warn("Unknown extension for image file $path")
            return null
        }
        return try {
            val array = fileSystem.read(path) {
                readByteArray()
            }
            ImageData(content = array, type = type)
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read the image at $path")
            null
        }
    }
}
