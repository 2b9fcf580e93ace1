package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.resharper.InstalledReSharperToolsProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Assigns hive names to installed ReSharper tools.
 *
 * The basic hive has an empty name; further hives are named `ReSharperX`.
 */
@VisibleForTesting
class HiveManagerImpl(
    private val hiveStorage: HiveStorage,
    private val installedReSharperToolsProvider: InstalledReSharperToolsProvider
) : HiveManager {

    /**
     * Retrieves the stored hive name for a given tool.
     * If there isn't one stored, then reserves the lowest unused name, trying the basic hive first
     * and then `ReSharperX`, going from 0.
     * @param tool whose hive to retrieve
     * @return the stored hive name, or the newly generated one
     */
    override suspend fun getOrUpdateHive(tool: ReSharperTool): String? =
        hiveStorage.getStoredHive(tool.extension)
            ?: pickNewHiveName(tool.toolId).apply {
                Logger.info("Generated new unused hive name '$this'")
                // Storing the name reserves it, so later calls for other tools with the same tool
                // id skip it; apply still returns the name to the caller.
                hiveStorage.storeHive(tool.extension, this)
            }

    /**
     * Finds the lowest unused hive name: the basic hive first, then `ReSharperX`, going from 0.
     */
    private suspend fun pickNewHiveName(toolId: ToolId): String =
        getExistingHives(toolId).let { existingHives ->
            // try basic hive, otherwise use those after it in order
            (sequenceOf("") + generateSequence(0) { it + 1 }.map { "ReSharper$it" })
                .first { existingHives.contains(it).not() }
        }

    /**
     * Retrieves names of hives already stored for installed tools with the same tool id.
     */
    private suspend fun getExistingHives(toolId: ToolId) = mutableSetOf<String>().let { result ->
        installedReSharperToolsProvider.installedTools.asSequence()
            .filter { it.toolId == toolId }
            .forEach { currentReSharperTool ->
                hiveStorage.getStoredHive(currentReSharperTool.extension)?.also {
                    // Installed tools with no stored hive add nothing, and the set merges
                    // duplicate names.
                    result += it
                }
            }
        result
    }
}
