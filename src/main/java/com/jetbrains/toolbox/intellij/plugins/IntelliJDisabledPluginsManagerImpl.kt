/*
 * Reads, replaces and deletes a per-tool-instance text file that lists disabled plugin ids, one
 * per line. Each operation first resolves the file path from the tool instance, choosing the file
 * name and folder by the resolver's subtype. It then holds a mutex kept per path, so calls on this
 * manager that touch the same file run one at a time. A top-level extension repeats the same path
 * choice for callers that hold only a resolver.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.intellij.FrontendIntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolverImpl
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class IntelliJDisabledPluginsManagerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : IntelliJDisabledPluginsManager {
    /**
     * One mutex per resolved path, created on first use and never removed; calls for different
     * paths do not block each other.
     */
    private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
        // A null path means the configuration directory could not be resolved; all three
        // operations throw IllegalStateException in that case instead of falling back to some
        // location.
        val filePath = toolInstance.getDisabledPluginsPath()
            ?: throw IllegalStateException("Unable to get disabled plugins ids due to the unresolved file path")

        return getFileMutex(filePath).withLock {
            if (fileSystem.exists(filePath)) {
                fileSystem.source(filePath).buffer().use {
                    // Each line is trimmed and blank lines are dropped, e.g. "a\n  b \n\n" gives
                    // [a, b]; duplicate ids in the file are kept on read.
                    it.readUtf8()
                        .lines()
                        .map { PluginId(it.trim()) }
                        .filter { it.id.isNotBlank() }
                }
            } else {
                // A missing file reads as no disabled plugins.
                emptyList()
            }
        }
    }

    override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, disabledPluginsIds: List<PluginId>) {
        // An empty list returns before path resolution, so it never throws and leaves any existing
        // file untouched; clearing the list is done through removeDisabledPluginsIds.
        if (disabledPluginsIds.isEmpty()) return

        val filePath = toolInstance.getDisabledPluginsPath()
            ?: throw IllegalStateException("Unable to save disabled plugins ids due to the unresolved file path")

        getFileMutex(filePath).withLock {
            fileSystem.createDirectories(filePath.parent!!)

            fileSystem.sink(filePath).buffer().use {
                // The sink replaces the whole file; toSet drops repeated ids while keeping
                // first-occurrence order, and joinToString writes no trailing newline.
                it.writeUtf8(disabledPluginsIds.map { it.id }.toSet().joinToString("\n"))
            }
        }
    }

    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
        val filePath = toolInstance.getDisabledPluginsPath()
            ?: throw IllegalStateException("Unable to remove disabled plugins file due to the unresolved file path")

        getFileMutex(filePath).withLock {
            if (fileSystem.exists(filePath)) {
                fileSystem.delete(filePath)
            }
        }
    }

    /**
     * Only tools carrying an IntelliJ extension are handled by this manager.
     */
    override fun matches(toolInstance: ToolInstance): Boolean = toolInstance.tool.intellijExtension != null

    internal suspend fun ToolInstance.getDisabledPluginsPath(): Path? {
        // The standard resolver puts disabled_plugins.txt inside the configuration directory, the
        // frontend one puts disabled_plugins_frontend.txt in that directory's parent, and any
        // other subtype logs a warning and uses the standard location.
        return when (intellijDirectoriesPathResolver) {
            is IntellijDirectoriesPathResolverImpl -> {
                intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.let { configDir ->
                    configDir.resolve("disabled_plugins.txt")
                }
            }
            is FrontendIntellijDirectoriesPathResolverImpl -> {
                // The frontend list lives next to the configuration directory, not inside it
                intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.let { configDir ->
                    configDir.parent?.resolve("disabled_plugins_frontend.txt")
                }
            }
            else -> {
                Logger.warn("Unknown IntellijDirectoriesPathResolver subtype. Using default disabled_plugins.txt location")
                intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)?.let { configDir ->
                    configDir.resolve("disabled_plugins.txt")
                }
            }
        }
    }

    private fun getFileMutex(filePath: Path): Mutex {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two callers racing on the same path
        // get the same Mutex.
        return fileMutexes.computeIfAbsent(filePath) { Mutex() }
    }
}

/**
 * Returns null when the configuration directory is unresolved or, for the frontend resolver, when
 * that directory has no parent.
 */
suspend fun ToolInstance.getDisabledPluginsPath(intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver): Path? =
  when (intellijDirectoriesPathResolver) {
    is IntellijDirectoriesPathResolverImpl -> {
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      configDir?.resolve("disabled_plugins.txt")
    }

    is FrontendIntellijDirectoriesPathResolverImpl -> {
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      configDir?.parent?.resolve("disabled_plugins_frontend.txt")
    }

    else -> {
      Logger.warn("Unknown IntellijDirectoriesPathResolver subtype. Using default disabled_plugins.txt location")
      val configDir = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(this)
      configDir?.resolve("disabled_plugins.txt")
    }
  }
