/*
 * Keeps an in-memory registry of images keyed by a content hash, loaded from data URLs or absolute
 * file paths, and persists each id's source URI to a text cache file so ids serialized in one run
 * can be resolved in the next. On construction the cache file is read and each entry is reloaded
 * from its source. The serializer records every id it encodes or decodes in idsToCache, which a
 * sampled coroutine and an exit hook write back. Writes go to a temp file that then atomically
 * replaces the cache file.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.collectLatest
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
import kotlin.time.Duration.Companion.minutes

class ImageManagerImpl(
    private val fileSystem: FileSystem,
    private val cachePath: Path,
    exitTrigger: ExitTrigger,
    coroutineScope: CoroutineScope
) : ImageManager {
    /**
     * fileLock orders reads of the cache file against the move that replaces it; tempFileLock
     * keeps concurrent writers from interleaving in the temp file.
     */
    private val fileLock = Mutex()
    private val tempFileLock = Mutex()

    /**
     * Holds images added through convert or reloaded at startup; deserialize resolves ids only
     * against this map.
     */
    private val images = ConcurrentHashMap<ImageId, ImageWithSource>()
    /**
     * Only ids seen by the serializer in this run are written back, so ids not serialized again
     * drop out of the cache on the next write.
     */
    private val idsToCache = MutableStateFlow(emptySet<ImageId>())

    init {
        ImageManager.INSTANCE = this

        if (fileSystem.exists(cachePath)) {
            // Construction blocks until the cache is loaded, so stored ids resolve as soon as the
            // object exists; entries whose URI doesn't parse or whose image can't be read are
            // skipped.
            runBlocking {
                images.putAll(
                    readCache { uri ->
                        ImageSource.Companion.fromUri(uri)
                            ?.let { readImageWithSource(it) }
                            // data URL images are kept without their source; writeCache takes it from the cache file
                            ?.let { if (it.imageSource is ImageSource.DataUrlSource) it.copy(imageSource = null) else it }
                    }
                )
            }
        }

        coroutineScope.launch {
            // sample passes on at most one set per minute, and collectLatest cancels a running
            // write when a newer set arrives.
            idsToCache.sample(1.minutes).collectLatest { ids ->
                writeCache(ids)
            }
        }

        // Final write so ids recorded since the last sample are kept.
        exitTrigger.beforeExit {
            writeCache(idsToCache.value)
        }
    }

    private suspend fun writeCache(ids: Set<ImageId>) {
        // Raw URIs from the current file cover ids with no source in memory, such as data URL
        // entries loaded at startup.
        val cache = readCache { it }
        val tempFile = "$cachePath.tmp".toPath()

        tempFileLock.withLock {
            tempFile.parent?.let { fileSystem.createDirectories(it) }

            fileSystem.sink(tempFile).buffer().use { writer ->
                ids.forEach { id ->
                    val source = images[id]?.imageSource?.toUri() ?: cache[id] ?: return@forEach
                    // One "<id> <uri>" line per id; readCache splits on the first space, so the
                    // URI may itself contain spaces.
                    writer.writeUtf8("$id $source\n")
                }
            }
        }
        fileLock.withLock {
            // The cache file is replaced in one step, so a reader holding fileLock sees either the
            // whole old file or the whole new one.
            fileSystem.atomicMove(tempFile, cachePath)
        }
    }

    private suspend fun <Value : Any> readCache(transform: (String) -> Value?): Map<ImageId, Value> {
        val cache = mutableMapOf<ImageId, Value>()

        fileLock.withLock {
            if (fileSystem.exists(cachePath)) {
                fileSystem.source(cachePath).buffer().use { reader ->
                    while (!reader.exhausted()) {
                        // Lines without a space, or whose value transform maps to null, are
                        // skipped and the rest still load.
                        val (key, value) = reader
                            .readUtf8Line()
                            ?.split(" ", limit = 2)
                            ?.takeIf { it.size == 2 }
                            ?: continue

                        cache[ImageId(key)] = transform(value) ?: continue
                    }
                }
            }
        }

        return cache
    }

    override val serializer: KSerializer<ImageData?> =
        object : KSerializer<ImageData?> {
            private val delegateSerializer = ImageId.Companion.serializer().nullable
            override val descriptor = SerialDescriptor(serialName = "ImageData", original = delegateSerializer.descriptor)

            override fun serialize(encoder: Encoder, value: ImageData?) {
                // Only the hash string is encoded, not the image bytes, so decoding needs this id
                // to be in images.
                val iconId = value?.run { key(this) }

                if (iconId != null) idsToCache.update { it + iconId }

                return encoder.encodeSerializableValue(delegateSerializer, iconId)
            }

            // A known id whose image is missing still yields null, but the id is recorded so its
            // cache line survives.
            override fun deserialize(decoder: Decoder): ImageData? =
                decoder.decodeSerializableValue(delegateSerializer)
                    ?.also { iconId -> idsToCache.update { it + iconId } }
                    ?.let { images[it]?.imageData }
        }

    override fun convert(dataUrl: DataUrl, withMask: Boolean): ImageData? =
        getOrAdd(ImageSource.Companion.of(dataUrl), withMask)

    override fun convert(imagePath: Path, withMask: Boolean): ImageData? =
        getOrAdd(ImageSource.Companion.of(imagePath), withMask)

    override fun getPathOrNull(imageData: ImageData): Path? =
        (images[key(imageData)]?.imageSource as? ImageSource.PathSource)?.path

    private fun getOrAdd(source: ImageSource, withMask: Boolean): ImageData? =
        readImageData(source, withMask)?.let { imageData ->
            val iconId = key(imageData)
            // putIfAbsent keeps the first source for identical content: the same bytes added by
            // path and then by data URL share one id, which keeps the path source and returns the
            // first ImageData.
            val old = images.putIfAbsent(iconId, ImageWithSource(imageData, source))
            old?.imageData ?: imageData
        }


    /**
     * Hashes the content bytes followed by the type's ordinal as one byte, so the same bytes under
     * two types get different ids; withMask does not affect the id.
     */
    internal fun key(imageData: ImageData): ImageId {
        val digest = SHA256
        digest.update(imageData.content)
        digest.update(imageData.type.ordinal.toByte())
        return ImageId(digest.digest().toHex())
    }

    private fun readImageWithSource(source: ImageSource) =
        readImageData(source, true)?.let { ImageWithSource(it, source) }

    private fun readImageData(source: ImageSource, withMask: Boolean): ImageData? = when (source) {
        is ImageSource.DataUrlSource -> readImageDataFromUrl(source.value, withMask)
        is ImageSource.PathSource -> readImageData(source.path, withMask)
    }

    private fun readImageDataFromUrl(dataUrl: DataUrl, withMask: Boolean): ImageData? {
        // An unparseable data URL becomes a null pair, so a warning is logged and null is
        // returned.
        val (mediaType, rawData) = mediaTypeToRawData(dataUrl) ?: (null to null).also {
            Logger.warn("Couldn't parse image data URI ${dataUrl.value.take(100)}...")
        }

        return if (rawData != null) {
            // The first ImageType whose media type presentation equals the parsed media type is
            // chosen.
            ImageType.entries.firstOrNull { type -> type.mediaType.presentation() == mediaType }
                ?.let { type ->
                    ImageData(rawData, type, withMask)
                }
                ?: run { Logger.warn("Unknown media type $mediaType for image data URI ${dataUrl.value.take(100)}..."); null }
        } else null
    }

    private fun readImageData(imagePath: Path, withMask: Boolean): ImageData? {
        return when {
            imagePath.isRelative -> {
                Logger.warn("Can't use relative path $imagePath to read image")
                return null
            }

            // A missing file gives null without a log entry, unlike the other failure cases.
            !fileSystem.exists(imagePath) -> null

            else -> ImageType.entries.firstOrNull {
                // The type is chosen from the file extension alone, not from the file's contents.
                it.fileExtension.matches(imagePath)
            }?.let { type ->
                try {
                    ImageData(
                        content = fileSystem.source(imagePath).buffer().use { it.readByteArray() },
                        type = type,
                        withMask = withMask
                    )
                } catch (exception: Exception) {
                    // Read failures are logged and turned into null, so callers see them like an
                    // unreadable file.
                    Logger.warn(exception, "Couldn't read the image at $imagePath")
                    null
                }
            } ?: run { Logger.warn("Unknown extension for image file $imagePath"); null }
        }
    }
}
