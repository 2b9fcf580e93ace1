/*
 * Reads, writes and deletes a text file of disabled plugin ids, one per line, in the configuration
 * directory the resolver returns for a tool instance. Each operation resolves the path first and
 * throws if it is null. It then does its file work while holding a mutex kept per path, so calls
 * on the same file through this object run one at a time.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import java.util.concurrent.ConcurrentHashMap

class IntelliJDisabledPluginsManagerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : IntelliJDisabledPluginsManager {

    /**
     * Mutexes are created lazily, one per path, and are never removed.
     */
    private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance) : List<PluginId> {
        val path = getDisabledPluginsPath(toolInstance)
            ?: error("Unable to get disabled plugins ids due to the unresolved file path")

        val mutex = getFileMutex(path)
        mutex.withLock {
            if(!fileSystem.exists(path)) {
                // A missing file is treated as no disabled plugins.
                return emptyList()
            }
            val fileContent =
                fileSystem.read(path) {
                    readUtf8()
                }

            // Lines are trimmed and blank ones dropped, so "a\n\n b " yields ids a and b.
            return fileContent.lines().asSequence()
                .map(String::trim)
                .filter(String::isNotBlank)
                .map(::PluginId)
                .toList()
        }
    }

    override suspend fun saveDisabledPluginsIds(
        toolInstance: ToolInstance,
        disabledPluginsIds: List<PluginId>
    ) {
        // With an empty list the method returns early, so an existing file is kept as it is rather
        // than emptied.
        if (disabledPluginsIds.isEmpty()) {
            return
        }

        val path = getDisabledPluginsPath(toolInstance)
            ?: error("Unable to save disabled plugins ids due to the unresolved file path")

        val mutex = getFileMutex(path)
        mutex.withLock {
            fileSystem.createDirectories(path.parent!!)

            fileSystem.write(path, mustCreate = false) {
                // toSet drops duplicate ids but keeps first-seen order. The write creates the file
                // or overwrites it.
                writeUtf8(disabledPluginsIds.map(PluginId::value).toSet().joinToString("\n"))
            }
        }
    }

    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
        val path = getDisabledPluginsPath(toolInstance)
            ?: error("Unable to remove disabled plugins file due to the unresolved file path")

        val mutex = getFileMutex(path)
        mutex.withLock {
            if (fileSystem.exists(path)) {
                fileSystem.delete(path)
            }
        }
    }

    private suspend fun getDisabledPluginsPath(toolInstance: ToolInstance): Path? = intellijDirectoriesPathResolver
        .resolveConfigurationDirectoryPath(toolInstance)
        ?.resolve("disabled_plugins.txt")

    /**
     * computeIfAbsent gives every caller for the same path the same Mutex instance.
     */
    private fun getFileMutex(path: Path) : Mutex = fileMutexes.computeIfAbsent(path) { Mutex() }
}
