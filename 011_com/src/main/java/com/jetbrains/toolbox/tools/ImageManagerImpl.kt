/*
 * Keeps images, read from data URLs or absolute file paths, in a map keyed by a SHA-256 id of
 * content plus type, so equal images share one entry. The serializer writes an image as its id and
 * records every id it sees in a state flow, and reading an id back looks it up in the map. A
 * coroutine samples that id set once a minute, and an exit hook does so once more; each write puts
 * "id source" lines in a temp file and moves it over the cache file. At construction an existing
 * cache file is read synchronously to refill the map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class ImageManagerImpl(
    private val fileSystem: FileSystem,
    private val cachePath: Path,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope,
) : ImageManager {
    private val fileLock = Mutex()
    private val tempFileLock = Mutex()
    /**
     * Entries are only added with putIfAbsent, so the first source registered for an id stays.
     */
    private val images = ConcurrentHashMap<ImageId, ImageWithSource>()
    /**
     * Ids are only ever added, so every image seen since start keeps being written to the cache.
     */
    private val idsToCache = MutableStateFlow(emptySet<ImageId>())

    init {
        ImageManager.INSTANCE = this
        if (fileSystem.exists(cachePath)) {
            // Blocks the constructor until the map is filled, so lookups made right after
            // construction already see cached images.
            runBlocking { initFromCache() }
        }

        coroutineScope.launch {
            // sample passes on the latest set at most once a minute, and collectLatest cancels a
            // write still running when a newer set arrives.
            idsToCache.sample(1.minutes).collectLatest { ids ->
                writeCache(ids)
            }
        }

        exitTrigger.beforeExit {
            // Catches ids added since the last sampled write.
            writeCache(idsToCache.value)
        }
    }

    override val serializer: KSerializer<ImageData?> = object : KSerializer<ImageData?> {
        private val delegateSerializer = ImageId.serializer().nullable

        override val descriptor = SerialDescriptor("ImageData", delegateSerializer.descriptor)

        override fun serialize(encoder: Encoder, value: ImageData?) {
            val iconId = value?.let { key(it) }

            if (iconId != null) {
                idsToCache.update { it + iconId }
            }

            encoder.encodeSerializableValue(
                delegateSerializer,
                iconId
            )
        }

        override fun deserialize(decoder: Decoder): ImageData? {
            val id = decoder.decodeSerializableValue(delegateSerializer)
            return id?.let { key ->
                idsToCache.update { it + key }
                // Yields null when the id is unknown, for example when its cached source could no
                // longer be read, but the id is still recorded so writeCache can keep its old
                // cache line.
                images[key]?.imageData
            }
        }
    }

    internal suspend fun writeCache(ids: Set<ImageId>) {
        // Reads the current file first so ids whose image is not in memory keep their previous
        // source.
        val cachedSources = readCache { it }
        val tempFile = "${cachePath}.tmp".toPath()
        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }

            fileSystem.sink(tempFile).buffer().use { out ->
                ids.forEach { id ->
                    val source = images[id]?.imageSource?.toUri()
                        ?: cachedSources[id]
                        ?: return@forEach

                    out.writeUtf8("$id $source\n")
                }
            }
        }

        // Taken by readCache too, so a reader never sees the file mid-move.
        fileLock.withLock {
            fileSystem.atomicMove(tempFile, cachePath)
        }
    }

    private suspend fun initFromCache() {
        images.putAll(readCache { uri ->
            ImageSource.fromUri(uri)
                ?.let(::readImageWithSource)
                ?.let {
                    if (it.imageSource is ImageSource.DataUrlSource) {
                        // Not keeping the source for data URL
                        it.copy(imageSource = null)
                    } else {
                        it
                    }
                }
        })
    }

    private suspend fun <Value : Any> readCache(
        transform: (source: String) -> Value?
    ): Map<ImageId, Value> = buildMap {
        fileLock.withLock {
            if (fileSystem.exists(cachePath)) {
                fileSystem.source(cachePath).buffer().use { source ->
                    while (!source.exhausted()) {
                        // The limit of 2 lets the source contain spaces: "abc file:/a b.png" gives
                        // key "abc" and source "file:/a b.png".
                        val chunks = source.readUtf8Line()?.split(" ", limit = 2) ?: continue
                        if (chunks.size == 2) {
                            val (key, uri) = chunks
                            // Lines whose source cannot be turned into a value are skipped, and a
                            // later line with the same key replaces an earlier one.
                            put(ImageId(key), transform(uri) ?: continue)
                        }
                    }
                }
            }
        }
    }

    override fun convert(dataUrl: DataUrl): ImageData? = getOrAdd(ImageSource.of(dataUrl))

    override fun convert(imagePath: Path): ImageData? = getOrAdd(ImageSource.of(imagePath))


    /**
     * Returns null for images from data URLs and for ids not in the map.
     */
    override fun getPathOrNull(imageData: ImageData): Path? =
        (images[key(imageData)]?.imageSource as? ImageSource.PathSource)?.value




    private fun getOrAdd(source: ImageSource): ImageData? {
        val imageData = readImageData(source) ?: return null
        val iconId = key(imageData)

        // When the same content was added before, the earlier ImageData is returned and the new
        // source is ignored.
        return images.putIfAbsent(iconId, ImageWithSource(imageData, source))?.imageData ?: imageData
    }

    internal fun key(imageData: ImageData): ImageId {
        val hash = SHA256
        hash.update(imageData.content)
        // Mixing in the type makes the same bytes under two types get different ids, but the
        // ordinal ties ids to the order of ImageType entries, so reordering them orphans every
        // cached id.
        hash.update(imageData.type.ordinal.toByte())
        return ImageId(hash.digest().toHex())
    }

    private fun readImageWithSource(source: ImageSource): ImageWithSource? {
        val imageData = readImageData(source)
        return imageData?.let {
            ImageWithSource(imageData, source)
        }
    }

    private fun readImageData(source: ImageSource): ImageData? {
        return when (source) {
            is ImageSource.DataUrlSource -> readImageData(source.value)
            is ImageSource.PathSource -> readImageData(source.value)
        }
    }

    private fun readImageData(dataUrl: DataUrl): ImageData? {
        val (mediaType, rawData) = mediaTypeToRawData(dataUrl)
            ?: run {
                // Only the first 100 characters are logged.
                Logger.warn("Couldn't parse image data URI ${dataUrl.value.take(100)}...")
                return null
            }

        val type = ImageType.entries.firstOrNull { it.mediaType == mediaType } ?: run {
            Logger.warn("Unknown media type $mediaType for image data URI ${dataUrl.value.take(100)}...")
            return null
        }

        return ImageData(rawData, type)
    }

    private fun readImageData(imagePath: Path): ImageData? {
        if (imagePath.isRelative) {
            Logger.warn("Can't use relative path $imagePath to read image")
            return null
        }

        if (!fileSystem.exists(imagePath)) {
            return null
        }

        // The first type whose extension matches the path decides the type.
        val type = ImageType.entries.firstOrNull { it.fileExtension.matches(imagePath) }
            ?: run {
                Logger.warn("Unknown extension for image file $imagePath")
                return null
            }

        try {
            return ImageData(
                content = fileSystem.source(imagePath).buffer().use { it.readByteArray() },
                type = type
            )
        } catch (e: Exception) {
            // Read errors are logged and the method falls through to null.
            Logger.warn(e, "Couldn't read the image at $imagePath")
        }

        return null
    }
}
