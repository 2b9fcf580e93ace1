/*
 * Manages the applications installed on this machine: it runs install, uninstall, build-removal,
 * clean-up and launch actions, and publishes the known items as state flows. updateLocalFeed
 * rebuilds two sorted lists, items from the local feed and detected installations that have no
 * feed item file yet, and the first call releases the gate that awaitInitialDetection waits on.
 * allocNewChannel picks a free numbered channel name and records the channel in the installing map
 * until its progress finishes. Channels are cached per directory, so getChannel and
 * allocNewChannel share one LocalChannel per folder only through that cache.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class LocalApplications(
  private val localFeed: LocalApplicationsFeed,
  private val detectedFeed: DetectedApplicationsFeed,
  private val downloadManager: DownloadManager,
  private val appSettings: ChannelSettingsManager,
  private val accountManager: AccountManager

) : LocalFeedItemsProvider, LocalChannelProvider, CoroutineScope {
  /**
   * Keyed by channel directory, in insertion order; filled only by getChannel.
   */
  private val myLocalChannels: MutableMap<File, LocalChannel> = LinkedHashMap()

  private val myLocalItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())

  override val localItems = myLocalItems.asStateFlow()

  private val myDetectedItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())

  override val detectedItems = myDetectedItems.asStateFlow()

  /**
   * Channels handed out by allocNewChannel, each mapped to the remote item being installed, until
   * that install's progress finishes.
   */
  private val myInstallingItems = MutableStateFlow<Map<LocalChannel, RemoteFeedItem>>(emptyMap())

  override val installingItems = myInstallingItems.asStateFlow()

  /**
   * Starts with its single permit already taken, so awaitInitialDetection suspends until
   * updateLocalFeed releases it for the first time.
   */
  private val myFirstDetectionLock = Semaphore(1, 1)

  /**
   * SupervisorJob keeps one failing launched coroutine from cancelling the others; work runs on
   * the IO dispatcher.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  suspend fun install(
    installItem: InstallItem,
    channel: LocalChannel,
    progress: ActionProgress,
    activationHandlers: List<ApplicationHandler>
  ): Pair<LocalFeedItem, PatchOutcome> {
    val remoteItem = installItem.remoteItem

    val installDir = localFeed.getInstallDir(channel.channelId, remoteItem)

    // The installer action writes into this directory, so it is created first when absent.
    if (!installDir.exists()) {
      Logger.info(strings[14] + installDir)
      installDir.mkdirs()
    }

    val feedItemFile = LocalFeedItem.getFeedItemFile(installDir)

    val appInstallerAction = ApplicationInstallerAction(
      remoteItem = remoteItem,
      patches = installItem.patches,
      targetDir = installDir,
      feedItemFile = feedItemFile,
      progress = progress,
      downloadManager = downloadManager,
      accountManager = accountManager,
      handlers = activationHandlers
    )
    val result = appInstallerAction.start()

    if (result.details == InstallOutcome.FAILED) {
      errorResult(result.errorString)
    }

    // The item is re-read from the install directory after the installer action, so the returned
    // item reflects the files as written.
    val item = try {
      localFeed.refreshItem(channel, installDir, remoteItem)
    }
    catch (t: Throwable) {
      errorResult(strings[23] + t.message, t)
    }

    return item to result.patchDetails
  }

  suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
    Logger.info(strings[12] + item)
    return ApplicationUninstallAction(item, progress).start()
  }

  suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress, beforeRemove: suspend () -> Unit = {}) {
    Logger.info(strings[16] + item)
    return ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
  }

  suspend fun cleanUp(items: List<LocalFeedItem>, progress: ActionProgress, latestDirs: List<File>, beforeRemove: suspend (LocalFeedItem) -> Unit) {
    return ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
  }

  fun run(item: LocalFeedItem): ApplicationRunAction {
    return ApplicationRunAction(item, appSettings)
  }

  /**
   * The first call for a directory fixes its ids and detected flag; later calls with the same
   * directory get that cached channel back, even if they pass other ids.
   */
  override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel {
    return myLocalChannels.computeIfAbsent(dir) {
      LocalChannel(detected, dir, applicationId, channelId, false)
    }
  }

  fun updateLocalFeed() {
    Logger.debug(strings[6])

    try {
      val items = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)

      // Keeping the old instance when contents are deep-equal lets collectors of the state flow
      // see no new value for an unchanged list.
      myLocalItems.update { oldItems ->
        if (deepEquals(items, oldItems)) oldItems else items
      }
    }
    catch (t: Throwable) {
      Logger.error(t, strings[7])
    }
    // This runs after the local feed attempt, even a failed one, and before detection, so
    // awaitInitialDetection waits only for the first local feed pass. The caught exception covers
    // another thread having released the permit in between.
    if (myFirstDetectionLock.availablePermits == 0) {
      try {
        myFirstDetectionLock.release()
      }
      catch (ignored: IllegalStateException) {
      }
    }
    try {
      // filter out detected installations that already have a local feed item file
      val filtered = detectedFeed.detectedItems(this).filter { detected ->
        val file = detected.getFeedItemFile()
        // A feed item file means the installation is already listed as a local item.
        if (file.exists()) {
          return@filter false
        }
        if (OS.isMac() && (detected.applicationDir.parentFile / strings[1]).exists()) {
          // remove from detected items
          return@filter false
        }

        return@filter true
      }

      val items = filtered.sortedWith(LocalFeedItem.compareByVersion)

      myDetectedItems.update { oldItems ->
        if (deepEquals(items, oldItems)) oldItems else items
      }
    }
    catch (t: Throwable) {
      Logger.error(t, strings[4])
    }
  }

  fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
    val applicationId = item.remoteItem.applicationType
    // Names already taken by installed items of the same application type.
    val usedNames = localItems.value
      .filter { local -> local.feedItem.applicationType == applicationId }
      .map(LocalFeedItem::channelId)
      .toSet()

    // Tries suffixes 0 to 64 in order and returns the first free one; for example, with suffixes 0
    // and 1 in use, suffix 2 is chosen.
    repeat(65) { i ->
      val name = "${strings[0]}$i"

      // A name is also taken while another install of the same application type holds it in the
      // installing map.
      if (name in usedNames || myInstallingItems.value.keys.any { it.applicationType == item.remoteItem.applicationType && it.channelId == name }) return@repeat

      val channelDir = localFeed.getChannelDir(applicationId, name).also(File::mkdirs)
      val newChannel = LocalChannel(false, channelDir, applicationId, name, true)
      myInstallingItems.update { oldMap ->
        oldMap + (newChannel to item.remoteItem)
      }
      // The channel stays in the installing map until progress finishes, whatever the outcome.
      launch {
        progress.awaitFinish()
        myInstallingItems.update { oldMap ->
          oldMap - newChannel
        }
      }

      // A reused channel directory may still hold files; they are removed before the new install.
      cleanupOldChannel(newChannel)

      return newChannel
    }

    val itemString = item.toDebugString()
    Logger.error(strings[26] + itemString + strings[21] + usedNames)

    // Reached only when all 65 names are taken.
    throw Exception(strings[2])
  }

  suspend fun awaitInitialDetection() {
    // Acquiring and immediately returning the permit means every call after the first release
    // returns at once.
    myFirstDetectionLock.withPermit { }
  }

  /**
   * Matches by directory rather than by channel instance, so a channel from getChannel for the
   * same folder also counts.
   */
  override fun isInstalling(channel: LocalChannel): Boolean = myInstallingItems.value.keys.any { it.channelDirectory == channel.channelDirectory }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val decoded = arrayOfNulls<String>(32)
      var count = 0
      // each packed block holds length-prefixed parts; the first part's length is stored separately
      for ((packed, key, firstLength) in listOf(Triple("", 46, 3), Triple("", 9, 47))) {
        var partLength = firstLength
        var offset = 0
        // After the first part, each part is preceded by one character whose code is that part's
        // length.
        while (true) {
          decoded[count++] = decryptString(key, keyToChars(packed.substring(offset, offset + partLength)))
          offset += partLength
          if (offset >= packed.length) break
          partLength = packed[offset].code
          offset++
        }
      }
      decoded as Array<String>
    }

    private fun keyToChars(text: String): CharArray {
      val charArray = text.toCharArray()
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 14).toChar()
      }
      return charArray
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      val length = chars.size
      var index = 0
      while (length > index) {
        val c = chars[index]
        val position = index % 7
        // Each character is XORed with the block key combined with a value chosen by its position
        // modulo 7.
        chars[index] = (c.code xor (key xor when (position) {
          0 -> 94
          1 -> 47
          2 -> 90
          3 -> 14
          4 -> 47
          5 -> 82
          else -> 14
        })).toChar()
        index++
      }
      return String(chars).intern()
    }

    fun cleanupOldChannel(channel: LocalChannel) {
      val dir = channel.channelDirectory
      // Does nothing for a missing path, a plain file or an empty directory; a null listing also
      // counts as nothing to remove.
      if (!dir.exists() || !dir.isDirectory) return
      val list = dir.list()
      if (list == null || list.isEmpty()) return
      removeDirectoryRecursive(dir)
    }
  }
}
