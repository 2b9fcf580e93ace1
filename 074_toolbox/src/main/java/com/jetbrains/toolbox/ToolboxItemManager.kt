/*
 * Keeps the lists of application items found on disk and reports through changeFlow whenever a
 * refresh or a channel reservation alters them. refreshItems loads the active list through the
 * directory resolver and the stale list through the item loader. It then sets the initialized flag
 * under the mutex before notifying. installChannel reserves a channel slot in itemsByChannel under
 * the same mutex, and installedItems is derived from those reservations. runWhenReady reads the
 * flag, so work it is given waits until the first refresh has finished.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.io.File

class ToolboxItemManager(private val directoryResolver: AppDirs,
                         private val itemLoader: ProviderFactory,
                         private val settings: SettingsManager,
                         private val itemStore: ChannelSettings,
                         private val notifier: ApiService,
                         private val configProvider: StatisticsReporter) : ItemSource, TaskContext {
  override val staleItems: List<AppItem>
    get() = this.staleItemList
  override val activeItems: List<AppItem>
    get() = this.activeItemList
  override val installedItems: List<AppItem>
    get() = this.itemsByChannel.entries.filter { entry -> this.activeItemList.none { entry.key.dir == it.channel.dir } }.map {
        val folder =
          childFile(it.key.dir, it.value.folderName)
        AppItem.fromJson(
          it.value.toJson(),
          folder.absolutePath,
          folder.absolutePath,
          it.key)
      }.distinct()
  /**
   * One Channel per directory; computeIfAbsent keeps the values from the first call for a
   * directory, and later calls get that same instance back.
   */
  private val channelsByDir: MutableMap<File, Channel> = mutableMapOf()
  private var activeItemList: List<AppItem> = listOf()
  private var staleItemList: List<AppItem> = listOf()
  /**
   * Channels reserved by installChannel, mapped to the feed item meant for them; entries are added
   * and removed while holding the mutex.
   */
  private val itemsByChannel: MutableMap<Channel, FeedItem> = mutableMapOf()
  /**
   * Becomes true when refreshItems finishes, even if both loads failed, and nothing sets it back
   * to false.
   */
  private var initialized = false

  private val mutex = Mutex()
  val changes: Subscribable<Unit>
    get() = this.changeFlow.asSubscribable()
  private val changeFlow = SharedFlow<Unit>()



  override fun getOrCreateChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): Channel = this.channelsByDir.computeIfAbsent(dir) {
      Channel(detected, dir, applicationId, channelId)
  }

  suspend fun installItem(installItem: Segment, channel: Channel, progress: ProgressReporter, activationHandlers: List<ApplicationScope>): Pair<AppItem, PatchSet> {
      val feedItem = installItem.getBody()
      val installDirectory = this.directoryResolver.resolveItemFile(channel.channelId, feedItem)
        if(!installDirectory.exists()) {
            Logger.info(strings[26] + installDirectory)
            installDirectory.mkdirs()
        }

      val stateFile = AppItem.stateFile(installDirectory)
        val installer = ItemInstaller(
            feedItem,
            installItem.getPayload(),
            installDirectory,
            stateFile,
            progress,
            this.settings, this.notifier, activationHandlers)
      val installResult = installer.install()
      // ErrorReporter.fail never returns here, since the code compiles with no return on this
      // branch. The item is registered with the resolver only after a successful install, and a
      // registration error is reported together with its cause.
      if (installResult.status == Build.FAILED) {
          ErrorReporter.fail(installResult.message)
      } else {
          val newItem = try {
              this.directoryResolver.install(channel, installDirectory, feedItem)
          } catch (ex: Throwable) {
              ErrorReporter.fail(strings[30] + ex.message, ex)
          }
          return Pair(newItem, installResult.patches)
      }
    }

  suspend fun removeItem(item: AppItem, progress: ProgressReporter) {
      Logger.info(strings[0] + item)
    ItemRemoval(item, progress).run()
    }



  suspend fun removeItemConfirmed(item: AppItem, progress: ProgressReporter, beforeRemove: suspend () -> Unit = {}) {
      Logger.info(strings[28] + item)
    ConfirmedItemRemoval(item, beforeRemove, progress).run()
    }

  suspend fun removeItems(items: List<AppItem>,
                          progress: ProgressReporter,
                          latestDirs: List<File>,
                          beforeRemove: suspend (AppItem) -> Unit) {
    BatchItemRemoval(items, latestDirs, beforeRemove, progress).run()
    }

  fun createItemHandle(item: AppItem) = ItemHandle(item, this.itemStore)

  /**
   * Matches by directory rather than by Channel identity.
   */
  override fun hasChannel(channel: Channel) = this.itemsByChannel.keys.any { it.dir == channel.dir }

  suspend fun refreshItems() {
      var changed = false
        Logger.a(strings[13])

      try {
          val loadedItems = this.directoryResolver.loadItems(this).sortedWith(AppItem.comparator)
        // The list is replaced only when sameItems reports a difference, so a refresh that finds
        // nothing new sends no notification.
        if (!sameItems(this.activeItemList, loadedItems)) {
            this.activeItemList = loadedItems
            changed = true
        }
      } catch (ex: Throwable) {
          // A failed load clears the list and counts as a change, so subscribers are told about
          // the empty list.
          this.activeItemList = listOf()
          changed = true
          Logger.error(ex, strings[16])
      }

      try {
          // An item counts when its launcher exists, or on macOS when the marker next to it exists
          val loadedItems = this.itemLoader.collectItems(this).filter {
              it.launcherFile().exists() ||
                  (OperatingSystem.isMac && childFile(it.location.parentFile, strings[25]).exists())
          }.sortedWith(AppItem.comparator)
        if (!sameItems(this.staleItemList, loadedItems)) {
            this.staleItemList = loadedItems
            changed = true
        }
      } catch (ex: Throwable) {
          this.staleItemList = listOf()
          changed = true
          Logger.error(ex, strings[8])
      }

      // The flag is set under the lock that runWhenReady also takes. A caller therefore either
      // sees initialized as true or has already subscribed before the flag flips.
      this.mutex.withLock {
          this.initialized = true
          if (!changed) {
              Logger.a(strings[29])
          } else {
              Logger.info(strings[3])
              this.changeFlow.notifyChanged()
          }
      }
  }

  suspend fun installChannel(item: Segment, progress: ProgressReporter): Channel {
    val adapterId = item.getBody().id
    val registered = this.activeItems.filter { it.feedItem.id == adapterId }
    // Slot names held by active items with the same feed id are skipped, and so are slots already
    // reserved for that application id. The loop tries 65 slots (0 through 64) and takes the first
    // free one. For example, with slots 0 and 1 active and slot 2 reserved, the new channel gets
    // slot 3.
    val takenIds = registered.map {it.channelId}.toSet()
    this.mutex.withLock {
      for (i in 0..64) {
        val directory = strings[9] + i
        if(!takenIds.contains(directory)) {
          val isUsed = this.itemsByChannel.keys.any {k-> k.applicationId == item.getBody().id && k.channelId == directory }
          if(!isUsed) {
            val channelDir = this.directoryResolver.resolveChannelDir(adapterId, directory)
            channelDir.mkdirs()
            val channel = Channel(false, channelDir, adapterId, directory, true)
            this.itemsByChannel[channel] = item.getBody()
            // If the progress is cancelled, the reservation is removed and subscribers are
            // notified again.
            progress.cancellation().register {
              this.mutex.withLock {
                this.itemsByChannel.remove(channel)
                this.changeFlow.notifyChanged()
              }
            }
            this.changeFlow.notifyChanged()
            onChannelCreated(channel)
            return channel
          }
        }
      }
    }
      // Reached only when all 65 slots are taken.
      Logger.c(strings[19] + item.getTitle() + strings[1] + takenIds)
    throw Exception(strings[21])
  }

  suspend fun runWhenReady(action: suspend () -> Unit) {
    this.mutex.withLock {
      if(!this.initialized) {
          Logger.info(strings[11])
          // Before initialization, the action is handed to the changes subscription instead of
          // running right away.
          this.changes.subscribe( {
          action()
        })
      } else {
          Logger.info(strings[23])
        action()
      }
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    fun onChannelCreated(channel: Channel) {
    }

    // Rebuilds the string table from its two scrambled blocks
    private fun decodeStrings(): Array<String> {
      // Each block's first segment length comes from the triple. After that, each segment's length
      // is the character just before the segment. Every segment is unscrambled with its block's
      // key into the next table slot.
      val table = arrayOfNulls<String>(32)
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("", 13, 17), Triple("", 31, 43))) {
        var length = firstLength
        var position = 0
        while (true) {
          table[count++] = unscramble(key, toChars(data.substring(position, position + length)))
          position += length
          if (position >= data.length) {
            break
          }
          length = data[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with index mod 7 and is XORed with the key, then XORed into the
        // character.
        val mask = when (index % 7) {
          0 -> 33
          1 -> 73
          2 -> 48
          3 -> 51
          4 -> 108
          5 -> 2
          else -> 78
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }


}
