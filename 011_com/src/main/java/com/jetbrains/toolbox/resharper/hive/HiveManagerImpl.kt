package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.resharper.InstalledReSharperToolsProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import org.tinylog.kotlin.Logger

internal class HiveManagerImpl(
    private val hiveStorage: HiveStorage,
    private val installedReSharperToolsProvider: InstalledReSharperToolsProvider
) : HiveManager {
    /**
     * Get a stored hive name, or create and store a new one
     *
     * If no hive is stored for the tool's extension, a new hive name that isn't used by any installed tool of the
     * same application type is generated and stored
     */
    override suspend fun getOrUpdateHive(tool: ReSharperTool): String {
        val storedHive = hiveStorage.getStoredHive(tool.extension)
        // A stored hive is returned as-is, without rechecking that it is unused.
        if (storedHive != null) {
            return storedHive
        }

        val newHiveName = pickNewHiveName(tool.applicationType)
        Logger.info("Generated new unused hive name '$newHiveName'")
        hiveStorage.storeHive(tool.extension, newHiveName)
        return newHiveName
    }

    /**
     * Returns the first unused name of `""`, `"ReSharper0"`, `"ReSharper1"` and so on
     */
    private suspend fun pickNewHiveName(applicationType: ApplicationType): String {
        // Only hives of the same application type count, so tools of different types may end up
        // sharing a name.
        val existingHives = getExistingHives(applicationType)
        return sequenceOf("")
            .plus(generateSequence(0) { it.inc() }.map { "ReSharper$it" })
            .first { it !in existingHives }
    }

    /**
     * Gets a set of stored hive values for an application type
     */
    private suspend fun getExistingHives(applicationType: ApplicationType): Set<String> =
        installedReSharperToolsProvider.getInstalledTools()
            .asSequence()
            .filter { it.applicationType == applicationType }
            .mapNotNullTo(mutableSetOf()) { hiveStorage.getStoredHive(it.extension) }
}
