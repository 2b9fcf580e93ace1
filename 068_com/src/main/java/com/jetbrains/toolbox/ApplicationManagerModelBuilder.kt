/*
 * Builds the application manager model by merging locally installed, detected and installing feed
 * items with remote feed items and patches into local and remote entries. buildModel runs fixed
 * steps in order, checking for coroutine cancellation between each one, and the steps fill two
 * shared lists. Local entries must exist before settings, history and remote items are attached to
 * them. Remote items are either absorbed by an existing local or remote entry or start a new
 * remote entry. Both lists are sorted last, so callers get entries in feed order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.tools.model.UpdateFilter

import java.time.Instant

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking

import org.tinylog.kotlin.Logger

class ApplicationManagerModelBuilder(private val settingsManager: SettingsManager,
                                     private val channelSettings: ChannelSettingsManagerBase,
                                     private val historyHolder: LocalApplicationsHistoryHolder,
                                     private val locals: LocalChannelProvider,
                                     private val settingsModelSectionProviders: List<SettingsModelSectionProvider>) {

  /**
   * Returns a new model each call and touches no state of its own beyond the injected
   * collaborators; a cancelled coroutine stops it at the next ensureActive check with a
   * CancellationException.
   */
  suspend fun buildModel(remoteFeed: List<RemoteFeedItem>,
                         remotePatches: List<RemotePatchItem>,
                         localInstallingItems: List<LocalFeedItem>,
                         localInstalledFeed: List<LocalFeedItem>,
                         localDetectedFeed: List<LocalFeedItem>,
                         fullLocalDetectedFeed: List<LocalFeedItem>): ApplicationManagerModel {
    val installedEntries = arrayListOf<ApplicationManagerModelLocalEntry>()
    val remoteEntries = arrayListOf<ApplicationManagerModelRemoteEntry>()

    coroutineContext.ensureActive()
    // Installed items are scanned before detected ones, so a detected item can merge into an
    // installed entry, and promoteUninstall can see non-detected entries already present.
    scanInstalledApps(localInstalledFeed, installedEntries)

    coroutineContext.ensureActive()
    scanInstalledApps(localDetectedFeed, installedEntries)

    coroutineContext.ensureActive()
    // Installing items are added last and never merged, so each becomes its own entry.
    scanInstallingApps(localInstallingItems, installedEntries)

    coroutineContext.ensureActive()
    loadLocalSettingsAndHistory(installedEntries)

    coroutineContext.ensureActive()
    setSettingsModel(installedEntries)

    coroutineContext.ensureActive()
    // Runs after settings and history are loaded, because includeRemoteItem on local entries is
    // applied to entries that are already fully set up.
    scanRemoteItems(remoteFeed, installedEntries, remoteEntries)

    coroutineContext.ensureActive()
    resolvePatches(localInstalledFeed, remotePatches, installedEntries)

    coroutineContext.ensureActive()
    setOpenItems(fullLocalDetectedFeed, installedEntries)

    coroutineContext.ensureActive()
    finalizeLocals(installedEntries)

    coroutineContext.ensureActive()
    finalizeRemotes(remoteEntries)

    coroutineContext.ensureActive()

    return ApplicationManagerModel(installedEntries, remoteEntries)

  }

  /**
   * An entry with no matching open items from the full detected feed falls back to opening its own
   * local item, so openItems is never left empty.
   */
  private fun setOpenItems(fullLocalDetectedFeed: List<LocalFeedItem>, installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (localItem in installedEntries) {
      val openItems = ArrayList<LocalFeedItem>()
      openItems.addAll(ReSharperInstaller.getOpenFeedItems(fullLocalDetectedFeed, localItem))
      if (openItems.isEmpty()) {
        openItems.add(localItem.localItem)
      }
      localItem.openItems = openItems
    }
  }

  private fun resolvePatches(localItems: List<LocalFeedItem>, patches: List<RemotePatchItem>,
                             installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    installedEntries.forEach {
      // Every entry gets its own graph, but each graph is built from the same full installed list
      // and patch list rather than from that entry's items.
      it.patches = ApplicationPackagePatchesGraph(localItems, patches)
    }
  }

  private fun scanRemoteItems(remoteFeed: List<RemoteFeedItem>,
                              installedEntries: MutableList<ApplicationManagerModelLocalEntry>,
                              remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
    // Keys pair the application type with quality and version order, so the first remote item in
    // sorted order wins. Example: two items of one type with equal quality and version orders
    // leave only the first.
    val keys = LinkedHashSet<Pair<Any, Pair<Comparable<*>, Comparable<*>>>>()

    remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)
      .filter { it.expirationDate == null || it.expirationDate!! >= Instant.now() }
      .forEach {
        val key = Pair(it.applicationType, Pair(it.qualityOrder(), it.versionOrder()))
        if (key !in keys) {
          keys.add(key)
          var included = false

          // The non-short-circuit or makes every local and remote entry see the item, even after
          // one has already included it.
          installedEntries.forEach { entry ->
            included = entry.includeRemoteItem(it) or included
          }

          remoteEntries.forEach { entry ->
            included = entry.includeRemoteItem(it) or included
          }

          if (!included) {
            remoteEntries.add(ApplicationManagerModelRemoteEntry(it))
          }
        }
      }

    remoteEntries.forEach {
      it.sortItems()
    }

    // Once remote entries are sorted, each local entry is matched by application type. Detected
    // locals may receive a reinstall item for their root build, and each remote marks the local
    // build as installed.
    installedEntries.forEach { local ->
      remoteEntries.forEach { remote ->
        if (remote.applicationType == local.applicationType) {
          if (local.isDetected) {
            remote.findReinstallItem(local.rootItem.build)?.let {
              local.addReinstallItem(it)
            }
          }
          remote.markInstalledBuild(local.localItem.build)
        }
      }
    }
  }

  private fun setSettingsModel(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    installedEntries.forEach {
      // Detected and installing entries get no settings model and keep whatever value they had
      // before.
      if (!it.isDetected && !it.isInstalling) {
        val channel = it.channel
        val model = ToolSettingsModel()
        settingsModelSectionProviders.forEach { provider ->
          try {
            provider.generateModelSettingsSection(it.localItem, model)
          }
          catch (e: Throwable) {
            // return@forEach ends only this provider's call, so a failing provider is logged and
            // skipped while the sections already written by others stay in the model.
            Logger.error(strings[9] + provider + strings[10] + channel + strings[6] + e.message)
            return@forEach
          }
        }
        it.settingsModel = model
      }
    }
  }

  private fun loadLocalSettingsAndHistory(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (installed in installedEntries) {
      val channel = installed.channel

      val localItems = installed.installedItems
      Logger.info(strings[8] + channel + strings[12] + localItems.size)
      // isInstalling is set here, after scanning, so setSettingsModel sees the value from the
      // channel provider rather than the one set at construction.
      installed.isInstalling = locals.isInstalling(channel)

      // When settings are missing or fail to load, defaults are built from an update filter for
      // the entry's application type.
      val settings = getChannelSettings(installed) ?: ChannelSettings(UpdateFilter(installed.applicationType))

      val history = historyHolder.getHistory(channel)
      installed.rootFeedItem = history

      installed.loadSettings(settings)
      installed.loadHistory(history)
    }
  }

  /**
   * Returns null for detected entries without loading anything, and also when loading throws; the
   * error is logged and swallowed.
   */
  private fun getChannelSettings(installed: ApplicationManagerModelLocalEntry): ChannelSettings? {

    val channel = installed.channel
    if (!installed.isDetected) {
      try {
        // runBlocking blocks the calling thread until the suspend load finishes, even though
        // buildModel itself is a suspend function.
        return runBlocking {
          channelSettings.loadChannelSettings(installed.channel)
        }
      }
      catch (e: Throwable) {
        Logger.error(e, strings[0] + channel + strings[4] + e.message + strings[2])
      }
    }

    return null
  }

  private fun finalizeLocals(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    for (entry in installedEntries) {
      entry.sortItems()
    }
    // Items inside each entry are sorted before the entries themselves are ordered.
    installedEntries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
  }

  private fun finalizeRemotes(remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
    for (entry in remoteEntries) {
      entry.sortItems()
    }
    remoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
  }

  private fun scanInstalledApps(localFeed: List<LocalFeedItem>,
                                installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
    localFeed.forEach { localFeedItem ->
      var included = false
      var promoteUninstall = false
      val applicationType = localFeedItem.applicationType
      installedEntries.forEach { entry ->
        included = entry.includeLocalItem(localFeedItem) or included
        // Set when any non-detected entry of the same application type already exists; it only
        // takes effect for a new entry whose item is detected.
        promoteUninstall = (entry.applicationType == applicationType && !entry.isDetected) or promoteUninstall
      }

      if (!included) {
        // The cast throws ClassCastException if the settings value is not a SelfSettings.
        val index = (settingsManager.settings.value as SelfSettings).getOrderingIndex(applicationType, localFeedItem.channelId)

        installedEntries.add(ApplicationManagerModelLocalEntry(localFeedItem).also {
          it.index = index
          it.promoteUninstall = promoteUninstall && localFeedItem.isDetected
        })
      }
    }
  }

  private fun scanInstallingApps(installing: List<LocalFeedItem>,
                                 installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {

    installing.forEach { localFeedItem ->
      val index = (settingsManager.settings.value as SelfSettings).getOrderingIndex(localFeedItem.applicationType, localFeedItem.channelId)

      installedEntries.add(ApplicationManagerModelLocalEntry(localFeedItem).also {
        it.index = index
      })
    }

  }

  companion object {

    // Message fragments, decoded once when the class is loaded
    private val strings: Array<String?> = loadStrings()

    /**
     * Reads length-prefixed chunks from a blob into a table of 13 slots, where each prefix
     * character's code gives the next chunk's length. The inner loop switches key and blob after
     * the first blob runs out, and the function returns when the second blob is used up.
     */
    private fun loadStrings(): Array<String?> {
      val table = arrayOfNulls<String>(13)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = '\u001b'.code
      var pos = -1
      outer@ while (true) {
        var key = 11
        pos++
        var chunk = blob.substring(pos, pos + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decode(key, decodeChars(chunk))
          if (stage == 0) {
            table[count++] = decoded
            pos += chunkLength
            if (pos < blobLength) {
              chunkLength = blob[pos].code
            }
            else {
              return table
            }
          }
          else {
            table[count++] = decoded
            pos += chunkLength
            if (pos < blobLength) {
              chunkLength = blob[pos].code
              continue@outer
            }
            blob = ""
            blobLength = "".length
            chunkLength = '\r'.code
            pos = -1
          }
          key = 108
          pos++
          chunk = blob.substring(pos, pos + chunkLength)
          stage = 0
        }
      }
    }

    /**
     * Only a one-character chunk gets an extra XOR before the shared decode step; longer chunks
     * pass through unchanged.
     */
    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask chosen by position modulo 7. For
     * example, index 8 uses the mask for remainder 1. The result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 84
          1 -> 105
          2 -> 83
          3 -> 18
          4 -> 122
          5 -> 15
          else -> 82
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
