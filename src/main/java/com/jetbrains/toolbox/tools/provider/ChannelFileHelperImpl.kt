/*
 * Keeps one pretty-printed JSON file per channel in a single directory, mapping each ChannelId to
 * a ToolInstance. Every public method runs under one Mutex, so reads, writes, pruning and removal
 * never interleave within an instance. All of them except remove first make sure the directory
 * exists, creating it when absent. File names are the channel id with the json extension appended,
 * and listing maps names back to ids by stripping it. Writes go through a temporary file and an
 * atomic move, while reads drop and log unknown extensions and skip files that fail to parse.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UnknownExtension
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.io.use

/**
 * This storage supports a single file per channel with the json representation [ToolInstance].
 */
class ChannelFileHelperImpl(
    private val channelFileDirectory: Path,
    private val channelSerializersModule: SerializersModule,
    private val fileSystem: FileSystem,
) : ChannelFileHelper {

    /**
     * Mutex is not reentrant, so none of the methods below may call another locked method from
     * inside withLock.
     */
    private val directoryLock = Mutex()

    /**
     * Lenient decoding: unknown keys are ignored and invalid values fall back to defaults; on
     * write, default values and nulls are omitted. Serializers are looked up through the supplied
     * module.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
        serializersModule = channelSerializersModule
    }

    private val jsonExtension = FileExtension("json")

    /**
     * Returns true if the path already is a directory or was just created, and false if creation
     * throws or the path is not a directory; failures are only logged, never thrown.
     */
    private fun checkDirectory(path: Path): Boolean {
        if (!fileSystem.exists(path)) {
            return try {
                fileSystem.createDirectories(path)
                true
            } catch (e: Exception) {
                Logger.error(e, "Couldn't create directory $path")
                false
            }
        }

        if (!fileSystem.metadata(path).isDirectory) {
            Logger.warn("$path is not a directory")
            return false
        }

        return true
    }

    override suspend fun readAll(): Map<ChannelId, ToolInstance> = directoryLock.withLock {
        if (!checkDirectory(channelFileDirectory)) {
            return@withLock emptyMap()
        }

        // Files that fail to parse yield null here and are left out of the map.
        listChannelFiles().mapNotNull { path ->
            val channelId = pathToChannelId(path)
            readFromFile(path)?.let { tool ->
                channelId to tool
            }
        }.associate {
            it
        }
    }

    private fun listChannelFiles(): List<Path> {
        // listOrNull gives null when the directory can't be listed, which orEmpty turns into an
        // empty list.
        return fileSystem.listOrNull(channelFileDirectory)
            .orEmpty()
            .filter { jsonExtension.matches(it) }
    }

    override suspend fun write(
        channelId: ChannelId,
        toolInstance: ToolInstance,
    ) {
        directoryLock.withLock {
            // The toolbox channel is never persisted; this return leaves write itself, and
            // withLock still releases the lock.
            if (channelId == WellKnownChannelId.toolbox) {
                return
            }

            if (!checkDirectory(channelFileDirectory)) {
                return
            }

            val path = channelIdToPath(channelId)

            // Same directory as the target, so the later move stays within one file system.
            val tempPath = channelFileDirectory.resolve("${path.name}.tmp")
            try {
                fileSystem.sink(tempPath).buffer().use {
                    parser.encodeToBufferedSink(ToolInstance.serializer(), toolInstance, it)
                }
                // Replaces the target in one step, so readAll never sees a half-written file.
                fileSystem.atomicMove(tempPath, path)
            } catch (e: Exception) {
                // Best-effort cleanup; a failing delete must not hide the original exception.
                runCatching { fileSystem.delete(tempPath) }
                val message = "Couldn't write to $path"
                // Serialization problems are logged as warnings and I/O failures as errors;
                // neither reaches the caller.
                if (e is SerializationException) {
                    Logger.warn(e, message)
                } else {
                    Logger.error(e, message)
                }
            }
        }
    }

    override suspend fun retain(channelIds: Collection<ChannelId>) {
        directoryLock.withLock {
            if (!checkDirectory(channelFileDirectory)) {
                return
            }

            val channelFiles = listChannelFiles()
            // Set gives constant-time lookups; an empty collection deletes every channel file.
            val idsToRetain = channelIds.toSet()

            channelFiles.forEach {
                if (pathToChannelId(it) !in idsToRetain) {
                    fileSystem.delete(it)
                }
            }
        }
    }

    override suspend fun remove(channelId: ChannelId) {
        directoryLock.withLock {
            fileSystem.delete(channelIdToPath(channelId))
        }
    }

    /**
     * Any I/O or decoding exception is logged and turns into null.
     */
    private fun readFromFile(path: Path): ToolInstance? {
        return try {
            fileSystem.source(path).buffer().use {
                parser.decodeFromBufferedSource(ToolInstance.serializer(), it)
            }.also { channel ->
                reportUnknownExtensions(channel)
            }.let { channel ->
                val channelExtensions = channel.channel.extensions.filter { it !is UnknownExtension }
                // Unknown entries are logged by reportUnknownExtensions first, then dropped from
                // both channel and tool copies.
                val toolExtensions = channel.tool.extensions.filter { it !is UnknownExtension }

                channel.copy(
                    channel = channel.channel.copy(
                        extensions = channelExtensions
                    ),
                    tool = channel.tool.copy(
                        extensions = toolExtensions
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e, "Couldn't parse $path")
            null
        }
    }

    private fun reportUnknownExtensions(channel: ToolInstance) {
        val unknownChannelExtensions = channel.channel.extensions.filterIsInstance<UnknownExtension>()

        if (unknownChannelExtensions.isNotEmpty()) {
            Logger.warn(
                "Removed ${unknownChannelExtensions.size} unknown channel extension(s): ${unknownChannelExtensions.map { it.obj }}"
            )
        }

        val unknownToolExtensions = channel.tool.extensions.filterIsInstance<UnknownExtension>()
        if (unknownToolExtensions.isNotEmpty()) {
            Logger.warn(
                "Removed ${unknownToolExtensions.size} unknown tool extension(s): ${unknownToolExtensions.map { it.obj }}"
            )
        }
    }

    /**
     * Inverse of pathToChannelId, so a written id reads back as the same id.
     */
    private fun channelIdToPath(channelId: ChannelId) = channelFileDirectory.resolve(jsonExtension.appendTo(channelId.value))

    private fun pathToChannelId(path: Path): ChannelId = ChannelId(jsonExtension.removeFrom(path.name))

}
