/*
 * Tracks the disk space used by installed applications, the download cache and leftover IDE
 * directories, and holds the totals in one DiskUsage state flow. recalculateSize,
 * updateIDELeftoverSize, clearDownloadCache and removeLeftoverIDEDirs each scan or change the disk
 * on the IO dispatcher and then replace fields of that state with copy. A collector started at
 * construction waits for the state to stay unchanged for 30 seconds and then reports
 * leftover-directory statistics. Log texts come from string tables that are decoded lazily.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

// Encoded string tables of the background tasks, each decoded on first use.
private object DiskUsageStrings {
    /**
     * Five-entry table. recalculateSize logs entries 1 and 2.
     */
    val recalculateSize by lazy {
        decodeStrings(5, 0x41, intArrayOf(103, 48, 17, 75, 107, 10, 65), Triple("", 8, 26), Triple("", 2, 65))
    }

    /**
     * Two-entry table. Entry 1 prefixes the error logged when a directory cannot be deleted.
     */
    val removeLeftoverIDEDirs by lazy {
        decodeStrings(2, 0x3a, intArrayOf(15, 59, 98, 122, 47, 47, 58), Triple("", 47, 36))
    }

    /**
     * Eight-entry table used by updateIDELeftoverSize for its debug messages, and entry 5 for the
     * applicationType it skips.
     */
    val updateIDELeftoverSize by lazy {
        decodeStrings(8, 0x47, intArrayOf(33, 48, 105, 37, 76, 53, 71), Triple("", 5, 88), Triple("", 50, 60))
    }

    // Each segment is (data, length of the first chunk, key); every following chunk length is stored before the chunk.
    private fun decodeStrings(
        count: Int,
        singleCharMask: Int,
        positionMasks: IntArray,
        vararg segments: Triple<String, Int, Int>
    ): Array<String?> {
        // stringIndex carries on across segments, so the chunks of all segments together must fit
        // in count slots.
        val array = arrayOfNulls<String>(count)
        var stringIndex = 0
        for ((data, firstLength, key) in segments) {
            var length = firstLength
            // Starting at -1 and incrementing before each slice makes the first chunk begin at 0
            // and each later chunk skip its one length character. A 3-character chunk covers 0..2,
            // the length sits at 3, and the next chunk starts at 4.
            var index = -1
            while (true) {
                index++
                val slice = data.substring(index, index + length)
                array[stringIndex++] = decodeXorString(key, toXorChars(slice, singleCharMask), positionMasks)
                index += length
                if (index >= data.length) {
                    break
                }
                // The length of the next chunk is the char code stored right after the previous
                // chunk.
                length = data[index].code
            }
        }
        return array
    }

    private fun toXorChars(stringWithEscapes: String, singleCharMask: Int): CharArray {
        val chars = stringWithEscapes.toCharArray()
        // Only one-character chunks get the extra singleCharMask XOR, which is applied before the
        // positional XOR.
        if (chars.size < 2){
            chars[0] = (chars[0].code xor singleCharMask).toChar()
        }
        return chars;
    }

    private fun decodeXorString(xorBaseValue: Int, rawChars: CharArray, positionMasks: IntArray):String {
        var i = 0
        val length = rawChars.size
        while (i < length) {
            // The key is combined with a mask that repeats every 7 positions, so positionMasks
            // needs at least 7 entries.
            val xorValue = xorBaseValue xor positionMasks[i % 7]
            rawChars[i] = (rawChars[i].code xor xorValue).toChar()
            i += 1
        }
        return String(rawChars).intern()
    }
}

class ApplicationDiskUsageImpl(
  private val downloadManager: DownloadManager,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ApplicationDiskUsage {

  /**
   * The only writable state. Every method changes it through update, so concurrent field changes
   * don't overwrite each other.
   */
  private val _diskUsage: MutableStateFlow<DiskUsage> = MutableStateFlow(DiskUsage())
  override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()
  init {
    // Runs in this object's scope for its whole lifetime. The SupervisorJob keeps a failing scan
    // from cancelling this collector.
    launch {
      var prevValue = diskUsage.value;
      // Only values that stay unchanged for 30 seconds get through. prevValue starts at the
      // initial value, so an untouched default DiskUsage is never reported.
      diskUsage.debounce(30_000).collect { usage ->
        if (prevValue != usage) {
          prevValue = usage
          submitStatistics(usage)
        }
      }
    }
  }
  /**
   * Size of each extra install directory, keyed by path. It is computed once and only dropped when
   * the path no longer exists.
   */
  private val myPrecalculatedSize = ConcurrentHashMap<String, Long>();

  suspend fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
    runInterruptible(Dispatchers.IO) {
      Logger.info(DiskUsageStrings.recalculateSize[2])
      var applicationSize: Long = 0L;
      for (entry in entries) {
        // Detected entries are skipped entirely and add nothing to applicationSize.
        if (entry.isDetected) {
          continue
        }
        val mainInstallDir = entry.localItem.installDir
        for (item: LocalFeedItem in entry.installedItems) {
          // The entry's main install directory is not counted. Only installed items placed
          // elsewhere add to the total.
          if (mainInstallDir != item.installDir) {
            // The first call for a path walks the directory. Later calls reuse the cached number
            // even if the contents have changed.
            applicationSize += myPrecalculatedSize.computeIfAbsent(item.installDir) {
              getDirectoryInfo(File(item.installDir)).size;
            }
          }
        }
      }
      // Pruning happens after the sum, so it only affects the next call.
      deleteOutdatedKeys();
      Logger.info("${DiskUsageStrings.recalculateSize[1]}${humanFileSize(applicationSize, 1)}")
      // The download size is measured again on every call and is not cached.
      _diskUsage.update {
        it.copy(
          applicationSize = applicationSize,
          downloadSize = getDirectoryInfo(downloadManager.downloadDirectory).size
        )
      }
    }
  }

  override suspend fun clearDownloadCache() {
    withContext(Dispatchers.IO) {
      downloadManager.cleanupDownloadDirectory(true)
      // The state is set to zero after cleanup instead of measuring the directory again.
      _diskUsage.update { it.copy(downloadSize = 0L) }
    }
  }

  private fun deleteOutdatedKeys() {
    // Keys are copied into a list first, so nothing is removed while the live key view is being
    // iterated.
    myPrecalculatedSize.keys.filter { !File(it).exists() }.toList().forEach{
      myPrecalculatedSize.remove(it);
    }
  }

  suspend fun updateIDELeftoverSize(
    model: ApplicationManagerModel,
    osIntegrationManager: OSIntegrationManager
  ) {
    runInterruptible(Dispatchers.IO) {
      val allFeedItems = model.remoteEntries.map { it.rootItem }
      // When no remote root item has directory patterns, the method returns without touching the
      // state, so the previous leftover list stays.
      val hasNoPatterns = allFeedItems.all { it.intelliJPlatform?.directoryPatterns.isNullOrEmpty() }
      if (hasNoPatterns) {
        Logger.debug(DiskUsageStrings.updateIDELeftoverSize[7])
        return@runInterruptible
      }

      Logger.debug(DiskUsageStrings.updateIDELeftoverSize[2])

      val installedFeedItems = model.localEntries.flatMap { entry ->
        entry.installedItems.map { LeftoverIDEDirectoryInfo.Companion.Application.toApplication(it.feedItem) }
      }.toSet()
      // Absolute, environment-expanded default directories of installed, non-detected items.
      // Candidates at these paths are never treated as leftovers.
      val installedItemsWithDefaultDirsDefined = model.localEntries
        .flatMap { it.installedItems }
        .filter { !it.detected }
        .mapNotNull { it.feedItem.intelliJPlatform?.defaultConfigDirectories }
        .flatMap { listOf(it.system, it.config, it.logs, it.plugins) }
        .map { File(it.expandEnvironmentVariables()).absolutePath }
        .toSet()
      val currentCustomDirs = allFeedItems.filter { it.applicationType != DiskUsageStrings.updateIDELeftoverSize[5] }
        .map { feedItem ->
          val matchingDirectories = feedItem.intelliJPlatform?.let { intelliJPlatform ->
            val oldDirs = osIntegrationManager.getOldPaths(intelliJPlatform.directoryPatterns)
            // Each (oldPath, dir) pair becomes a candidate with no size yet. Its application's
            // path is set to the old path.
            oldDirs.map { (oldPath, dir) ->
              LeftoverIDEDirectoryInfo(
                directory = dir,
                directoryInfo = null,
                application = LeftoverIDEDirectoryInfo.Companion.Application.toApplication(feedItem).copy(path = oldPath)
              )
            }
          }
            ?: emptyList()
          matchingDirectories
        }.flatten().filter { it.directory.absolutePath !in installedItemsWithDefaultDirsDefined }

      val newLeftoverDirs = run {
        val leftoverGracePeriodDurationMs = (settingsManager.settings.value as SelfSettings).internal.leftoverGracePeriodDuration
        // For a grace period of 86_400_000 ms, the cutoff is 24 hours before now.
        val latestPossibleStampForUninstalledAppLeftover = Instant.now().minusMillis(leftoverGracePeriodDurationMs)

        // Candidates are grouped by directory, because one directory can match several
        // applications.
        currentCustomDirs.map { it.directory }.toSet().mapNotNull { leftoverDir ->
          val leftoverDirInfo = currentCustomDirs.filter { it.directory == leftoverDir }
          val uninstalledCandidatesSortedNameAsc = leftoverDirInfo.map { it.application }.toSortedSet(LeftoverIDEDirectoryInfo.Companion.Application.COMPARATOR)
          // If any application matching the directory is still installed, the directory is not a
          // leftover.
          val nothingInstalled = uninstalledCandidatesSortedNameAsc.none { it in installedFeedItems }
          if (nothingInstalled) {
            val leftoverDirInfoStats = getDirectoryInfo(leftoverDir);
            // A directory modified at or after the cutoff is skipped as too recent.
            if (leftoverDirInfoStats.lastModified >= latestPossibleStampForUninstalledAppLeftover) {
              Logger.debug("${DiskUsageStrings.updateIDELeftoverSize[6]}${leftoverDir.absolutePath}${DiskUsageStrings.updateIDELeftoverSize[1]}${leftoverDirInfoStats}")
              return@mapNotNull null;
            }
            // The set is not empty, because each directory came from at least one candidate. Ties
            // on name length go to the first in COMPARATOR order.
            val uninstalledMinNameSize = uninstalledCandidatesSortedNameAsc.minByOrNull { it.displayName.length }!!

            Logger.debug("${DiskUsageStrings.updateIDELeftoverSize[3]}${leftoverDir.absolutePath}${DiskUsageStrings.updateIDELeftoverSize[0]}" +
                "${uninstalledMinNameSize.displayName}${DiskUsageStrings.updateIDELeftoverSize[4]}${leftoverDirInfoStats}")

            LeftoverIDEDirectoryInfo(directory = leftoverDir, directoryInfo = leftoverDirInfoStats, application = uninstalledMinNameSize)
          } else {
            null
          }
        }
      }

      // The whole leftover list is replaced, so directories that no longer qualify disappear.
      _diskUsage.update {
        it.copy(leftoverIDEDirectoryInfo = newLeftoverDirs)
      }
    }
  }

  /**
   * Returns the directories that could not be deleted. Each successful deletion is removed from
   * the state at once.
   */
  override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo> {
    return withContext(Dispatchers.IO) {
      var totalSize = 0L
      val failedConfigDirs = oldConfigDirs.filter { info ->
        try {
          if (info.directory.deleteRecursively()) {
            // Freed bytes come from the earlier scan, and an entry without scan info adds 0.
            totalSize += info.directoryInfo?.size ?: 0L

            _diskUsage.update { usage -> usage.copy(leftoverIDEDirectoryInfo = usage.leftoverIDEDirectoryInfo.filter { it != info }) }

            false
          } else {
            Logger.error("${DiskUsageStrings.removeLeftoverIDEDirs[1]}${info.directory.absolutePath}")
            true
          }
        } catch (e: IOException) {
          Logger.error(e)
          true
        }
      }
      // Reports total freed bytes and how many directories were deleted.
      statisticsManager.logger.log(
        Fus.Counters.IdeIntegration.deleteLeftoverDirectories,
        totalSize,
        oldConfigDirs.size - failedConfigDirs.size
      )

      return@withContext failedConfigDirs
    }
  }

  private fun submitStatistics(diskUsage: DiskUsage) {
    // Sums the scanned sizes and counts distinct application types and distinct directories.
    val totalLeftoverSize = diskUsage.leftoverIDEDirectoryInfo.mapNotNull { it.directoryInfo?.size }.sum()
    val uniqueApps = diskUsage.leftoverIDEDirectoryInfo.map { it.application.applicationType }.toSet().size
    val uniqueLeftovers = diskUsage.leftoverIDEDirectoryInfo.map { it.directory }.toSet().size
    statisticsManager.logger.log(
      Fus.States.Storage.leftoverIDEDirectories,
      totalLeftoverSize,
      uniqueApps,
      uniqueLeftovers
    )
  }
}
