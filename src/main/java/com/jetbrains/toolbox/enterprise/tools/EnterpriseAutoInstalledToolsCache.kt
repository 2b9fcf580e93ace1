/*
 * Stores a list of auto-installed tool records as a pretty-printed JSON file through an okio file
 * system and reads it back. One mutex makes reads, writes and deletion run one at a time, so no
 * call sees a file another call is half-way through writing. A failed read returns an empty list,
 * while failed writes and deletions are only logged.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

class EnterpriseAutoInstalledToolsCache(
    private val fileSystem: FileSystem,
    private val path: Path
) {

    /**
     * encodeDefaults writes fields even when they equal their defaults, so the file holds every
     * value explicitly.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
    }
    private val lock = Mutex()

    suspend fun getAutoInstalledTools(): List<AutoInstalledToolV2> {
        lock.withLock {
            if (fileSystem.exists(path)) {
                try {
                    fileSystem.source(path).buffer().use { bufferedSource ->
                        return json.decodeFromBufferedSource(
                            ListSerializer(AutoInstalledToolV2.serializer()),
                            bufferedSource
                        )
                    }
                } catch (c: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of falling through
                    // to an empty result.
                    throw c
                } catch (t: Throwable) {
                    // an unreadable cache is treated as empty
                }
            }
            // Reached when the file is absent or could not be decoded.
            return emptyList()
        }
    }

    suspend fun writeAutoInstalledTools(tools: List<AutoInstalledToolV2>) = lock.withLock {
        try {
            fileSystem.createDirectories(path.parent!!)
            // mustCreate = false lets an existing file be overwritten, so the whole stored list is
            // replaced.
            fileSystem.sink(path, mustCreate = false).buffer().use { bufferedSink ->
                json.encodeToBufferedSink(ListSerializer(AutoInstalledToolV2.serializer()), tools, bufferedSink)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Unable to save the auto installed tools: $tools")
        }
    }

    suspend fun removeAutoInstalledTools() = lock.withLock {
        try {
            // Checking existence first makes removing an already absent cache a no-op.
            if (fileSystem.exists(path)) {
                fileSystem.delete(path)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Unable to remove the auto installed tools ids")
        }
    }
}
