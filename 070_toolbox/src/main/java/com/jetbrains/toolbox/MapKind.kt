/*
 * MapKind watches an AppCatalog's local applications and remote channels and launches a
 * ProjectSourceSyncJob whenever either list changes or an update is forced. loadItems gathers
 * active local entries with their channel names and data locations. It merges in remote
 * descriptors not already present locally and builds project records for both groups through
 * buildRecords. buildRecords probes recent-project files for each product and rescans a file only
 * when the cache lacks it or the file is newer. Each resulting record is tagged with a
 * ToolboxItem. The path-set maps and the RecordCache persist across calls.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelEntry2
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.VmSettings
import com.jetbrains.toolbox.model.ProductInfo

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.stream.Collectors

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger

class MapKind(private var cache: RecordCache) : Listener() {
  /**
   * Last snapshots seen by update, compared with equals to decide whether a change is reported.
   */
  private val localEntries: AtomicReference<List<LocalEntry>> = AtomicReference<List<LocalEntry>>(
    emptyList()
  )
  private val remoteEntries: AtomicReference<List<ChannelEntry2>> = AtomicReference<List<ChannelEntry2>>(
    emptyList()
  )
  /**
   * Keyed by identifier or idField and filled with computeIfAbsent, so a key's set is computed
   * once and kept even if more files appear later.
   */
  private val paths: MutableMap<String, Set<String>> = LinkedHashMap()
  private val itemsByKey: MutableMap<String, Set<String>> = LinkedHashMap()
  private val lock = ReentrantLock()


  override fun update(model: AppCatalog) {
    // If only the local list differs, the reason is LOCAL_ENTRIES_CHANGED. If both lists differ,
    // it becomes LOCAL_AND_REMOTE_ENTRIES_CHANGED. If only the remote list differs, it is
    // REMOTE_ENTRIES_CHANGED. If neither differs, no job is launched.
    var changed = SourceChangeType.NO_REASON

    val newLocal: List<LocalEntry> = model.getApplications()
    if (newLocal != this.localEntries.get()) {
      this.localEntries.set(newLocal)
      changed = SourceChangeType.LOCAL_ENTRIES_CHANGED
    }

    val newRemote: List<ChannelEntry2> = model.getChannels()
    if (newRemote != this.remoteEntries.get()) {
      this.remoteEntries.set(newRemote)
      changed = if (changed == SourceChangeType.LOCAL_ENTRIES_CHANGED) SourceChangeType.LOCAL_AND_REMOTE_ENTRIES_CHANGED else SourceChangeType.REMOTE_ENTRIES_CHANGED
    }

    if (changed != SourceChangeType.NO_REASON) {
      this.notifyChanged(changed, "")
    }
  }

  /**
   * Launches a job every time, without comparing snapshots.
   */
  override fun forceUpdate() {
    this.notifyChanged(SourceChangeType.FORCED_UPDATE, "")
  }

  private fun loadItems(filterPath: String): List<ProjectRecord> {
    val pendingLocal: MutableList<AppItem> = ArrayList<AppItem>()
    val settingsByDescriptor: MutableMap<PluginDescriptor, String> = HashMap<PluginDescriptor, String>()
    val channelByInstallPath: MutableMap<String, String> = LinkedHashMap<String, String>()

    for (entry in localEntries.get()) {
      // Paused entries are left out of the records, channel names and data locations.
      if (!entry.getPaused()) {
        pendingLocal.add(entry.getCurrentItem())

        val channelName: String = entry.getChannelName()
        if (channelName.isNotEmpty()) {
          channelByInstallPath.put(entry.getCurrentItem().getInstallPath(), channelName)
        }

        val vm: VmSettings? = entry.getSettingsModel().getVmSettings()
        val dataPath: String? = vm?.getDataLocation()
        // Only non-empty data locations are kept, keyed by the entry's current build descriptor.
        if (dataPath != null && dataPath.isNotEmpty()) {
          settingsByDescriptor.put(entry.getCurrentBuild(), dataPath)
        }
      }
    }

    // Holds only remote descriptors whose idField matches no local item name.
    val apps: List<PluginDescriptor> = mergeItems(pendingLocal, remoteEntries.get())

    // Iterates all local entries, paused ones included, so their path sets are cached as well.
    for (entry2 in localEntries.get()) {
      paths.computeIfAbsent(
        entry2.getIdentifier()
      ) { buildPathSetFor(entry2) }
      itemsByKey.computeIfAbsent(
        entry2.getIdentifier()
      ) { buildItemSetFor(entry2) }
    }

    Logger.info(strings[8])

    // A throw from either call is logged and the whole result becomes empty, so local records are
    // dropped too.
    try {
      val localRecords: List<ProjectRecord> = buildRecords(
        filterPath,
        pendingLocal,
        settingsByDescriptor,
        channelByInstallPath
      )
      val remoteRecords: List<ProjectRecord> = buildRecords(
        filterPath,
        apps,
        settingsByDescriptor,
        emptyMap()
      )
      return localRecords + remoteRecords
    } catch (ex: Throwable) {
      Logger.error(ex, strings[11])
    }

    return emptyList()
  }

  /**
   * Deduplicates local items by name and remote entries by idField. For example, local names {A}
   * and remote ids [A, B, B] yield extras [B]. Path sets are cached for every remote entry,
   * including those that match a local item.
   */
  private fun mergeItems(localItems: List<AppItem>, remoteFeed: List<ChannelEntry2>): List<PluginDescriptor> {
    val idSet: MutableSet<String> = LinkedHashSet<String>()

    for (descriptor in localItems) {
      val name: String = descriptor.getName()
      if (!idSet.contains(name)) {
        idSet.add(name)
      }
    }

    val extras: MutableList<PluginDescriptor> = ArrayList<PluginDescriptor>()

    for (feedEntry in remoteFeed) {
      val idField: String = feedEntry.getPluginDescriptor().getIdField()
      if (!idSet.contains(idField)) {
        extras.add(feedEntry.getPluginDescriptor())
        idSet.add(idField)
      }

      paths.computeIfAbsent(idField) { buildPathSetFor(feedEntry.getPluginDescriptor()) }
      itemsByKey.computeIfAbsent(idField) { buildItemSetFor(feedEntry.getPluginDescriptor()) }
    }

    return extras
  }

  private fun notifyChanged(reason: SourceChangeType, path: String) {
    CoroutineLauncher.launch(ProjectSourceSyncJob(this, path, reason))
  }

  /**
   * Accepts PluginDescriptor or AppItem elements, and any other type goes to ErrorLog.failWithAll.
   * The outer try per element means one failing item is logged without stopping the rest.
   */
  fun <T> buildRecords(
    updatedFile: String,
    items: List<T>,
    dataLocations: Map<PluginDescriptor, String>,
    customNames: Map<String, String>
  ): List<ProjectRecord> {
    val result: MutableList<ProjectRecord> = ArrayList<ProjectRecord>()
    val processed: MutableSet<String> = LinkedHashSet<String>()

    for (obj in items) {
      try {
        val descriptor: PluginDescriptor = when (obj) {
          is PluginDescriptor -> obj
          is AppItem -> obj.getItem()
          else -> ErrorLog.failWithAll(strings[4])
        }

        val info: ProductInfo? = descriptor.getIntellijPlatform()
        if (info != null) {
          // For each product, the candidates are the product's recent-projects file under each
          // cached config path, plus the resolved settings path when a data location exists.
          for (product in info.getPlugins()) {
            val pathSet: Set<String>? = paths.get(descriptor.getIdField())
            // Copied to a mutable list so the additions below do not touch the cached set.
            val itemsList: MutableList<String> = itemsByKey.get(descriptor.getIdField())?.toMutableList() ?: ArrayList<String>()

            if (pathSet != null) {
              val probe: List<File> = pathSet
                .map { p -> File(p).child(strings[0]).child(product.getRecentProjectsFilename()) }
                .filter { file -> file.exists() }

              itemsList.addAll(
                probe
                  .map { file -> file.absolutePath }
              )
            }

            if (dataLocations.containsKey(descriptor)) {
              itemsList.add(scanner.resolveSettingsPath(product, dataLocations.get(descriptor)))
            }

            // Only AppItem elements get a channel, looked up by install path. Remote descriptors
            // are passed an empty map, so their channel is "".
            var channel = run {
              if (obj !is AppItem) return@run ""
              customNames.get(obj.getInstallPath()) ?: ""
            }
            for (candidate in itemsList) {
              try {
                val candidateFile = File(candidate)
                if (candidateFile.exists()) {
                  // An empty updatedFile accepts every existing candidate; otherwise only an exact
                  // path match is processed.
                  if (updatedFile.isEmpty() || updatedFile == candidate) {
                    // Rescans when the cache has no entry or its timestamp is older. For example,
                    // a cached timestamp of 1000 with a file modified at 1500 triggers a rescan
                    // and stores 1500, while equal values reuse the cached records.
                    if (!cache.containsKey(candidate) || cache.getTimestamp(candidate) < candidateFile.lastModified()) {
                      val installedList: List<ProjectRecord> =
                        scanner.scanInstallations(product, candidateFile)
                      cache.put2(candidate, Entry(installedList, candidateFile.lastModified()))
                    }

                    val installedApps: List<ProjectRecord> = cache.get(candidate)
                    val item: ToolboxItem.Factory = ToolboxItem.Factory

                    for (app in installedApps) {
                      // AppItem elements produce items with their channel, and descriptors produce
                      // items without one.
                      val toolboxItem: ToolboxItem = when (obj) {
                        is AppItem -> item.createItem(obj, channel)
                        is PluginDescriptor -> item.createItem(obj)
                        else -> ErrorLog.failWithAll(strings[2])
                      }
                      app.addItem(toolboxItem)
                    }

                    result.addAll(
                      installedApps
                    )
                    processed.add(candidate)
                  }
                }
              } catch (throwable: Throwable) {
                // A failure on one candidate is logged with its path, and the loop moves to the
                // next candidate.
                Logger.c(throwable, strings[7] + candidate)
              }
            }
          }
        }
      } catch (throwable: Throwable) {
        Logger.c(throwable, strings[14] + obj)
      }
    }

    return result
  }

  companion object {
    private val strings: Array<String>
    val documentFactory: DocumentBuilderFactory?
    val scanner: InstalledProductScanner

    init {
      // Two packed tables: length-prefixed chunks, each decoded with its table's key
      val decoded = arrayOfNulls<String>(15)
      var count = 0
      var raw = ""
      var len = raw.length
      var block = 7
      var idx = -1
      var key = 0x2b
      var secondTable = false

      while (true) {
        idx++
        val seg = raw.substring(idx, idx + block)
        decoded[count++] = decodeString(key, toCharArrayXor(seg))
        idx += block
        if (idx < len) {
          block = raw[idx].code
          continue
        }
        if (secondTable) {
          break
        }
        raw = ""
        len = raw.length
        block = 5
        idx = -1
        key = 0x66
        secondTable = true
      }

      strings = decoded as Array<String>
      scanner = InstalledProductScanner()
      var factory: DocumentBuilderFactory?

      try {
        // If creation or any setAttribute call throws, the error is logged and documentFactory is
        // null, so users must handle a null factory.
        factory = DocumentBuilderFactory.newInstance()
        // Parsed files must not pull in external DTDs or entities
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        factory.isExpandEntityReferences = false
      } catch (throwable: Throwable) {
        Logger.error(throwable, strings[5])
        factory = null
      }

      documentFactory = factory
    }

    /**
     * Resolves each ConfigReader key against the entry's properties location and keeps the
     * absolute paths of files that exist. buildItemSetFor computes the same set.
     */
    private fun buildPathSetFor(entry: LocalEntry): Set<String> {
      return ConfigReader.getKeys().stream()
        .map { k -> File(entry.getPropertiesLocation(), k) }
        .filter { file -> file.exists() }
        .map { file -> file.absolutePath }
        .collect(Collectors.toSet())
    }

    private fun buildItemSetFor(entry: LocalEntry): Set<String> {
      return ConfigReader.getKeys().stream()
        .map { k -> File(entry.getPropertiesLocation(), k) }
        .filter { file -> file.exists() }
        .map { file -> file.absolutePath }
        .collect(Collectors.toSet())
    }

    /**
     * Same lookup as the LocalEntry overloads, but rooted at the descriptor's config location.
     */
    private fun buildPathSetFor(descriptor: PluginDescriptor): Set<String> {
      return ConfigReader.getKeys().stream()
        .map { k -> File(descriptor.getConfigLocation(), k) }
        .filter { file -> file.exists() }
        .map { file -> file.absolutePath }
        .collect(Collectors.toSet())
    }

    private fun buildItemSetFor(descriptor: PluginDescriptor): Set<String> {
      return ConfigReader.getKeys().stream()
        .map { k -> File(descriptor.getConfigLocation(), k) }
        .filter { file -> file.exists() }
        .map { file -> file.absolutePath }
        .collect(Collectors.toSet())
    }

    private fun toCharArrayXor(s: String): CharArray {
      val arr: CharArray = s.toCharArray()
      if (arr.size < 2) {
        arr[0] = (arr[0].code xor 0x5c).toChar()
      }
      return arr
    }

    /**
     * Works like Listener's decoder but uses its own per-position values, cycling every seven
     * indexes.
     */
    private fun decodeString(k: Int, arr: CharArray): String {
      for (idx in arr.indices) {
        val code = arr[idx].code
        val keyCode = when (idx % 7) {
          0 -> 0x3f
          1 -> 0x05
          2 -> 0x70
          3 -> 0x58
          4 -> 0x10
          5 -> 0x06
          else -> 0x5c
        }
        arr[idx] = (code xor (k xor keyCode)).toChar()
      }
      return String(arr).intern()
    }
  }
}
