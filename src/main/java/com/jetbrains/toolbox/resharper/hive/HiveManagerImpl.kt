package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.resharper.HiveStorage
import com.jetbrains.toolbox.resharper.InstalledReSharperToolsProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import org.tinylog.kotlin.Logger

class HiveManagerImpl<E>(
    private val hiveStorage: HiveStorage<E>,
    private val installedReSharperToolsProvider: InstalledReSharperToolsProvider<E>
) : HiveManager<E> {
  override suspend fun getOrUpdateHive(tool: ReSharperTool<out E>): String {
    // A stored hive returns at once, so a tool that already has a name never gets a new one.
    hiveStorage.getStoredHive(tool.extension)?.let { return it }
    val type: ApplicationType = tool.applicationType
    val newHiveName = pickNewHiveName(type)
    Logger.info("Generated new unused hive name '$newHiveName'")
    hiveStorage.storeHive(tool.extension, newHiveName)
    return newHiveName
  }

  /**
   * Returns the first hive name not in use, trying '' first, then 'ReSharper0', 'ReSharper1', ...
   */
  suspend fun pickNewHiveName(applicationType: ApplicationType): String {
    val existingHives = getExistingHives(applicationType)

    return sequenceOf("")
        .plus(generateSequence(0, { it + 1 }).map { "ReSharper$it" })
        .first { it !in existingHives }
  }

  suspend fun getExistingHives(applicationType: ApplicationType): Set<String> =
    installedReSharperToolsProvider.installedTools
        .asSequence()
        .filter { it.applicationType == applicationType }
        .mapNotNullTo(mutableSetOf()) { hiveStorage.getStoredHive(it.extension) }
}
