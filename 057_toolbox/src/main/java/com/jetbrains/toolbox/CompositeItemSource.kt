/*
 * Turns feed state into a list of projects. onModelChanged stores the latest local and remote item
 * lists in atomic references, and when either list changed it schedules a background reload tagged
 * with an UpdateReason2. The reload runs loadItems under lock: it keeps remote entries not already
 * present locally, fills the two path maps, and calls collectItems once for local items and once
 * for remote items. collectItems finds candidate data files for each installation location, parses
 * a file again only when the cache lacks it or holds an older timestamp, and attaches an ItemData
 * to each cached project. The result replaces itemsRef before the reason is emitted on
 * updateSubject.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemData
import com.jetbrains.toolbox.model.RemoteFeedEntry
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.UpdateItemState
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock

/**
 * cache lives across reloads and is keyed by absolute file path; an entry is replaced only when
 * the file's lastModified is newer than the stored timestamp.
 */
class CompositeItemSource(private var cache: ProjectCache) : ItemSource() {

  private val localItemsRef: AtomicReference<List<UpdateItemState>> = AtomicReference<List<UpdateItemState>>(emptyList())
  private val remoteFeedRef: AtomicReference<List<RemoteFeedEntry>> = AtomicReference<List<RemoteFeedEntry>>(emptyList())
  /**
   * Both maps are filled with computeIfAbsent, so the first mapping stored for a key is kept and
   * later reloads never refresh it; they are written from loadItems and mergeFeedItems, which run
   * under lock, and read by item id in collectItems.
   */
  private val localPathsByKey = mutableMapOf<String, MutableSet<String>>()
  private val remotePathsByKey = mutableMapOf<String, MutableSet<String>>()
  private val lock = ReentrantLock()

  /**
   * Lists are compared with equals, not identity, so an equal new list neither replaces the stored
   * one nor triggers a reload. Example: only the remote feed differs gives REMOTE_ENTRIES_CHANGED;
   * both differ gives LOCAL_AND_REMOTE_ENTRIES_CHANGED; neither differs sends no notification.
   */
  override fun onModelChanged(model: FeedState) {
    var currentReason: UpdateReason2 = UpdateReason2.NO_REASON


    val updatedLocalItems: List<UpdateItemState> = model.localItems
    val stateLocalItems: List<UpdateItemState> = localItemsRef.get()
    if (updatedLocalItems != stateLocalItems) {
      localItemsRef.set(updatedLocalItems)
      currentReason = UpdateReason2.LOCAL_ENTRIES_CHANGED
    }


    val updatedRemotesFeed: List<RemoteFeedEntry> = model.remoteFeed
    val stateRemoteFeed: List<RemoteFeedEntry> = remoteFeedRef.get()
    if (updatedRemotesFeed != stateRemoteFeed) {
      remoteFeedRef.set(updatedRemotesFeed)
      currentReason = if (currentReason == UpdateReason2.LOCAL_ENTRIES_CHANGED) {
        UpdateReason2.LOCAL_AND_REMOTE_ENTRIES_CHANGED
      } else {
        UpdateReason2.REMOTE_ENTRIES_CHANGED
      }
    }


    if (currentReason != UpdateReason2.NO_REASON) {
      notifyChanged(currentReason)
    }

  }

  /**
   * Schedules a reload even when neither list has changed since the last model.
   */
  override fun refresh() {
    notifyChanged(UpdateReason2.FORCED_UPDATE)
  }

  /**
   * Called only through notifyChanged while lock is held, because it reads and writes the two path
   * maps. The local list is built first so that mergeFeedItems can drop remote entries whose id
   * matches a local item's name.
   */
  private fun loadItems(updatedFile: String): List<Project> {
    val localItemsBaseList = ArrayList<FeedItem>()
    val markers = CallMarkers.descriptors
    val localInstallChannelName = mutableMapOf<String, String>()
    val itemUrls = HashMap<ToolboxItem, String>()

    for (c in localItemsRef.get()) {
      // Skipped local items are left out, except when CallMarkers.descriptors is non-null.
      if (!c.skipped || markers != null) {
        localItemsBaseList.add(c.currentItem)
        // use channel name
        val channelName = c.channelName
        // Empty channel names are not recorded, so collectItems uses an empty string for those
        // install paths.
        if (channelName.isNotEmpty()) {
          localInstallChannelName[c.currentItem.installPath] = channelName
        }
        // remember the item's data location
        val uri = c.settings.dataLocation?.path
        // Items with no data location path, or an empty one, get no entry here, and collectItems
        // then adds no data-location candidate for them.
        if (uri != null && !uri.isEmpty()) {
          itemUrls.put(c.currentToolboxItem, uri)
        }
      }
      // A non-null CallMarkers.descriptors stops this loop after its first item; several other
      // loops in this class use the same check.
      if (markers != null) {
        break
      }
    }

    // Uses the freshly built local list, so a remote entry that is already installed locally is
    // not listed twice.
    val remoteItemList = mergeFeedItems(localItemsBaseList, remoteFeedRef.get())

    /* update paths cache */
    for (c in localItemsRef.get()) {
      // These keys are currentChannelId, but collectItems looks the maps up by baseItem.id, so a
      // local item's paths are found only when those two values match.
      localPathsByKey.computeIfAbsent(c.currentChannelId, InstallPathCollector<String, MutableSet<String>>(c))
      remotePathsByKey.computeIfAbsent(c.currentChannelId, LocalDataPathsMapper<String, MutableSet<String>>(c))
      if (markers != null) {
        break
      }
    }

    Logger.info(stringTable[1])
    // Local projects come before remote ones. A throwable from either pass returns an empty list
    // rather than a partial one, while errors for single items or files inside collectItems are
    // logged and skipped.
    try {
      return collectItems(updatedFile, localItemsBaseList, itemUrls, localInstallChannelName) +
             collectItems(updatedFile, remoteItemList, itemUrls, emptyMap())
    } catch (error: Throwable) {
      Logger.error(error, stringTable[3])
      return emptyList()
    }
  }

  /**
   * Returns only the remote items whose id is not a local name, and repeated ids in the feed also
   * count once. Example: local names {a} and feed ids a, b, b give just [b]. The path maps are
   * seeded for every feed entry, including the ones that are dropped.
   */
  private fun mergeFeedItems(localItems: List<FeedItem>, remoteFeed: List<RemoteFeedEntry>): List<ToolboxItem> {

    val markers = CallMarkers.descriptors

    val localIds = mutableSetOf<String>()

    for (localItem in localItems) {
      val name: String = localItem.name
      if (!localIds.contains(name)) {
        localIds.add(name)
      }
      if (markers != null) {
        break
      }
    }

    val remoteItems = mutableListOf<ToolboxItem>()
    for (feedEntry in remoteFeed) {
      val item = feedEntry.item
      val name: String = item.id
      if (!localIds.contains(name)) {
        remoteItems.add(feedEntry.item)
        localIds.add(name)
      }
      // This runs before the local path loop in loadItems, so for a key that is both a feed id and
      // a local channel id, the value stored here is kept.
      localPathsByKey.computeIfAbsent(name, RemotePathsMapper<String, MutableSet<String>>(feedEntry))
      remotePathsByKey.computeIfAbsent(name, RemoteDataPathsMapper<String, MutableSet<String>>(feedEntry))
      if (markers != null) {
        break
      }
    }
    return remoteItems
  }

  /**
   * Each call starts its own background job. With the default empty updatedFile, every candidate
   * file is considered.
   */
  private fun notifyChanged(reason: UpdateReason2, updatedFile: String = "") {
    Background.launch {
      // The lock stops two reloads from reading and writing the path maps at the same time.
      val loaded = lock.withLock { loadItems(updatedFile) }
      // itemsRef is already replaced when the reason is emitted.
      itemsRef.set(loaded)
      updateSubject.emit(reason)
    }
  }

  /**
   * @param updatedFile if not empty, just this file will be reloaded
   * @param items - could be a collection of FeedItem or ToolboxItem types
   */
  fun <T> collectItems(updatedFile: String,
                       items: List<T>,
                       dataLocations: Map<ToolboxItem, String>,
                       customNames: Map<String, String>): List<Project> {

    val markers = CallMarkers.descriptors

    val result = ArrayList<Project>()
    val paths = mutableSetOf<String>()

    for (item: T in items) {
      // Each item has its own try, so an item of an unexpected type or one that throws is logged
      // with its toString and the loop goes on.
      try {
        val baseItem: ToolboxItem = when (item) {
          is ToolboxItem -> item
          is FeedItem -> item.baseItem
          else -> {
            error(stringTable[6])
          }
        }

        val installation = baseItem.installation
        if (installation != null) {
          // Candidates for each location come in this order: the remote paths for this id, then
          // each local root's fixed subdirectory joined with relativePath where that file exists,
          // then the path resolved from the item's data location.
          for (loc in installation.locations) {
            val localPaths = localPathsByKey[baseItem.id]
            val remotePaths = remotePathsByKey[baseItem.id]

            // Copied into a new list so that adding local candidates does not change the set
            // stored in remotePathsByKey.
            val collectedPaths = remotePaths?.toMutableList() ?: mutableListOf()

            if (localPaths != null) {
              for (local in localPaths) {
                val dataDir = File(local).resolveFile(stringTable[14])
                val file = dataDir.resolveFile(loc.relativePath)
                if (file.exists()) {
                  collectedPaths.add(file.absolutePath)
                }
                if (markers != null) {
                  break
                }
              }
            }

            // dataLocations is keyed by the ToolboxItem recorded in loadItems, so the lookup
            // depends on baseItem being equal to it.
            if (dataLocations.containsKey(baseItem)) {
              val fromUri = resolveLocationPath(loc, dataLocations[baseItem])
              collectedPaths.add(fromUri)
            }


            // Only FeedItems get a channel name; the remote pass passes ToolboxItems and an empty
            // map, so its items always get an empty name.
            val channelName = when (item) {
              is FeedItem -> {
                customNames[item.installPath] ?: ""
              }
              else -> {
                ""
              }
            }

            for (fileGroupPath in collectedPaths) {
              try {
                val file = File(fileGroupPath)
                if (file.exists()) {
                  // With a non-empty updatedFile, only the candidate whose path string equals it
                  // is loaded; the other candidates add no projects.
                  if (updatedFile.isEmpty() || updatedFile == fileGroupPath) {

                    // Example: a cached timestamp of 1000 and a file lastModified of 1500 cause a
                    // new parse, stored with 1500; equal timestamps reuse the cached projects.
                    if (!cache.hasEntry(fileGroupPath) || cache.getTimestamp(fileGroupPath) < file.lastModified()) {
                      //not existed cache or updated key
                      val projects = loadProjects(loc, file)
                      cache.store(fileGroupPath, ItemSnapshot(projects, file.lastModified()))
                    }

                    val projectsFromCache = cache.getProjects(fileGroupPath)
                    // Each project from this file gets an ItemData built for the current item
                    // before the list is added to the result.
                    for (p in projectsFromCache) {
                      val channelItem: ItemData = when (item) {
                        is FeedItem -> ItemData.itemFactory.createItem(item, channelName)
                        is ToolboxItem -> ItemData.itemFactory.createItem(item)
                        else -> {
                          error(stringTable[7])
                        }
                      }
                      p.attachItem(channelItem)
                      if (markers != null) {
                        break
                      }
                    }

                    result.addAll(projectsFromCache)
                    paths.add(fileGroupPath)
                  }
                }
              } catch (e: Throwable) {
                // A failure on one file is logged with its path, and the remaining candidate files
                // are still tried.
                Logger.c(e, stringTable[2] + fileGroupPath)
              }

              if (markers != null) {
                break
              }
            }
          }
        }
      } catch (e: Throwable) {
        Logger.c(e, stringTable[11] + item.toString())
      }
      if (markers != null) {
        break
      }
    }

    return result
  }

  companion object {
    /**
     * Built once, when the companion is initialized; every index used in this class must stay
     * below the table size of 15.
     */
    private val stringTable: Array<String> = decodeStringTable()

    /**
     * Null when creating the factory or setting a feature fails, with the error logged.
     */
    val documentBuilderFactory: DocumentBuilderFactory? =
      try {
        DocumentBuilderFactory.newInstance().apply {
          // external entities and DTDs are never resolved
          setFeature("http://xml.org/sax/features/external-general-entities", false)
          setFeature("http://xml.org/sax/features/external-parameter-entities", false)
          setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
          isExpandEntityReferences = false
        }
      } catch (t: Throwable) {
        Logger.error(t, stringTable[4])
        null
      }

    // the table is stored as two encoded blobs, each a sequence of length-prefixed chunks
    private fun decodeStringTable(): Array<String> {
      val table = Array(15) { "" }
      var index = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 5
      var pos = -1
      var key = 9
      var secondBlob = false
      while (true) {
        // Each pass skips the length character and decodes the chunk after it; the character that
        // follows the chunk gives the next length. At the end of the first blob, the loop moves to
        // the second blob with its own first length and key, and it stops after the second.
        pos++
        table[index++] = decode(key, prepare(blob.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = blob[pos].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        blob = ""
        length = blob.length
        chunkLength = 19
        pos = -1
        key = 121
      }
      return table
    }

    /**
     * Only chunks shorter than two characters get the extra XOR with 0x62; longer chunks pass
     * through unchanged.
     */
    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x62).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key XOR a mask that cycles through seven values by position,
     * and the resulting string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 40
          1 -> 110
          2 -> 83
          3 -> 28
          4 -> 78
          5 -> 78
          else -> 98
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
