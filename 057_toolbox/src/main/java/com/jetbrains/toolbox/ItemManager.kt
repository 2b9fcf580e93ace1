/*
 * Tracks installed items per channel and keeps in-memory lists of them up to date. installItem
 * runs a PatchInstaller in the item directory and then stores a manifest. The remove and sync
 * methods hand work to remover and cleaner objects. refresh reloads the loaded and provider item
 * lists and fires refreshState when either list changes. Custom channels created by
 * createCustomChannel stay in itemsByChannel until their progress finishes, and tertiaryItems
 * exposes them. mediasLock guards the initialized flag, channel creation and the refresh signal.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import kotlin.b.pO
import org.tinylog.kotlin.Logger

@Suppress("EXPERIMENTAL_API_USAGE")
class ItemManager(
  private val pathResolver: AppDirectoryManager,
  private val providers: InspectionProvider,
  private val appSettings: SettingsManager,
  private val stateStore: FileSettingsStorage,
  private val appConfig: DownloadHandler,
  private val statistics: Statistics,
) : GroupedItems, PathResolver {
  /**
   * Cache for create(): one Channel per directory, so the first call's detected flag and ids win
   * for that directory.
   */
  private val channelsByDir = mutableMapOf<File, Channel>()
  /**
   * Filled by refresh from pathResolver.loadItems, sorted with FeedItem.comparator().
   */
  private var allItems: List<FeedItem> = listOf()
  /**
   * Filled by refresh from the providers, minus marked items, in the same sort order.
   */
  private var visibleItems: List<FeedItem> = listOf()
  /**
   * Pending custom channels mapped to the item they were made for; each entry lives until its
   * progress finishes.
   */
  private val itemsByChannel = mutableMapOf<Channel, ToolboxItem>()

  /**
   * Set only inside refresh under mediasLock; runLocked waits for it.
   */
  private var initialized = false
  private val mediasLock = Mutex()

  private val refreshState = Signal<Unit>()
  fun getRefreshState() = refreshState.observe()

  /**
   * The install directory comes from the channel id and item. It is created if missing, and a
   * FAILED result goes to ErrorLogger.fail. The returned pair is the stored manifest's FeedItem
   * and the installer status.
   */
  suspend fun installItem(installItem: ResolvedItem2, channel: Channel,
    progress: ProgressReporter,
    activationHandlers: List<ItemHandler>): Pair<FeedItem, InstallStatus> {

    val targetPath = installItem.toolboxItem
    val direct = pathResolver.itemDir(channel.channelId, targetPath)
    if (!direct.exists()) {
      Logger.info("${strings[11]}$direct")
      direct.mkdirs()
    }

    val sharePath = FeedItem.shareDir(direct)
    val cleanupInstaller = PatchInstaller(targetPath, installItem.artifact, direct,
      sharePath, progress, appSettings, appConfig, activationHandlers)
    val installResult = cleanupInstaller.install()
    if (installResult.state == InstallState.FAILED) {
      ErrorLogger.fail(installResult.error)
    }

    val time = try {
      pathResolver.storeManifest(channel, direct, targetPath)
    }
    catch (e: Throwable) {
      // Any Throwable from storing the manifest is passed on with its message prefixed.
      ErrorLogger.fail("${strings[29]}${e.message}", e)
    }

    return time to installResult.status
  }

  suspend fun removeItem(item: FeedItem, progress: ProgressReporter) {
    Logger.info("${strings[28]}$item")
    ItemRemover(item, progress).remove()
  }

  suspend fun removeItemWithHook(item: FeedItem, progress: ProgressReporter,
    beforeRemove: suspend () -> Unit = {}) {

    Logger.info("${strings[9]}$item")
    HookedItemRemover(item, beforeRemove, progress).remove()
  }

  suspend fun syncItems(items: List<FeedItem>, progress: ProgressReporter,
    latestDirs: List<File>,
    beforeRemove: suspend (FeedItem) -> Unit) {

    StaleItemsCleaner(items, latestDirs, beforeRemove, progress).clean()
  }

  fun createInstallerFor(item: FeedItem): UpdateInstaller {
    return UpdateInstaller(item, stateStore)
  }

  override fun primaryItems(): List<FeedItem> {
    return visibleItems
  }

  override fun secondaryItems(): List<FeedItem> {
    return allItems
  }

  /**
   * Lists pending channels that have no loaded item in the same directory. Each one becomes a
   * FeedItem by sending its ToolboxItem through JSON. The channel directory plus fileName serves
   * as both path arguments.
   */
  override fun tertiaryItems(): List<FeedItem> {
    return pO.h(itemsByChannel.filter { ch -> allItems.none { it.channel.dir == ch.key.dir } }
      .map {
        val finalPath = FileUtils.child(it.key.dir, it.value.fileName).absolutePath
        FeedItem.fromJson(it.value.toJson(), finalPath, finalPath, it.key)
      })
  }

  override fun create(dir: File, applicationId: String, channelId: String, detected: Boolean): Channel {
    return channelsByDir.computeIfAbsent(dir) { Channel(detected, dir, applicationId, channelId) }
  }

  /**
   * The two sources are loaded in separate tries. A failing source resets its list to empty and
   * still counts as a change, so listeners fire even if the list was already empty.
   */
  suspend fun refresh() {
    var changed = false
    Logger.a(strings[27])
    try {
      val items = pathResolver.loadItems(this).sortedWith(FeedItem.comparator())
      if (!FileUtils.areListsEqual(allItems, items)) {
        allItems = items
        changed = true
      }
    }
    catch (e: Throwable) {
      allItems = listOf()
      changed = true
      Logger.error(e, strings[26])
    }

    try {
      val items = providers.findItems(this)
        .filterNot { it.markerFile().exists() ||
          PlatformInfo.checksParentMarker() && FileUtils.child(
            it.location.parentFile, strings[14]).exists() }
        .sortedWith(FeedItem.comparator())
      if (!FileUtils.areListsEqual(visibleItems, items)) {
        visibleItems = items
        changed = true
      }
    }
    catch (e: Throwable) {
      visibleItems = listOf()
      changed = true
      Logger.error(e, strings[4])
    }

    // Setting the flag and firing under the lock means runLocked never sees initialized without
    // the refresh being done.
    mediasLock.withLock {
      initialized = true
      if (!changed) {
        Logger.a(strings[21])
      }
      else {
        Logger.info(strings[8])
        refreshState.fire()
      }
    }
  }

  /**
   * Tries up to 65 ids, a prefix plus 0 to 64, and takes the first one not used by a loaded item
   * of this app or a pending channel. Example: if suffixes 0 and 1 are taken, it picks 2. It
   * throws when all 65 are taken.
   */
  suspend fun createCustomChannel(item: ResolvedItem2,
    progress: ProgressReporter): Channel {
    val appId = item.toolboxItem.applicationId
    val existing = pO.j(secondaryItems()
      .filter { it.toolboxItem.applicationId == appId }
      .map { it.channelId })

    mediasLock.withLock {
      val chan = (0..64).asSequence()
        .map { "${strings[1]}$it" }
        .find {
          !existing.contains(it) &&
            !itemsByChannel.keys
              .asSequence()
              .any { i -> i.applicationId == item.toolboxItem.applicationId && i.channelId == it } }

      if (chan != null) {
        val channelDir = pathResolver.channelDir(appId, chan)
        channelDir.mkdirs()
        val channel = Channel(false, channelDir, appId, chan, true)

        itemsByChannel[channel] = item.toolboxItem

        // Unregisters the pending channel once the caller's progress finishes, which removes it
        // from tertiaryItems.
        progress.onFinish.register { itemsByChannel.remove(channel) }

        refreshState.fire()
        onChannelCreated(channel)
        return channel
      }
    }

    Logger.c("${strings[15]}${item.name}${strings[2]}$existing")
    throw Exception(strings[0])
  }

  /**
   * Before the first refresh, the action is not run. A callback is registered to call runLocked
   * again on the next refresh signal, and the method returns.
   */
  suspend fun runLocked(action: suspend () -> Unit) {
    mediasLock.withLock {
      if (!initialized) {
        Logger.info(strings[6])
        getRefreshState().onNext {
          runLocked(action)
        }
      }
      else {
        Logger.info(strings[22])
        action()
      }
    }
  }

  override fun isPendingChannel(channel: Channel): Boolean {
    // Matches by directory rather than by Channel identity, so an equal directory from create()
    // also counts.
    return itemsByChannel.keys.any { it.dir == channel.dir }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    fun onChannelCreated(channel: Channel) {
      Logger.info(channel)
    }

    // Builds the string table from two scrambled blobs of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(32)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 31
      var position = -1
      var key = 49
      var lastBlob = false
      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        table[count++] = decode(key, toChars(chunk))
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        chunkLength = 15
        position = -1
        key = 101
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * A chunk of one char gets an extra xor on that char before decode.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with key xor a mask chosen by index mod 7, so the masks repeat every
     * seven chars; index 9 uses the mask for 2. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 83
          1 -> 25
          2 -> 91
          3 -> 86
          4 -> 86
          5 -> 88
          else -> 70
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
