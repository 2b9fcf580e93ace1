/*
 * Manages app installs on disk and keeps two sorted lists current: apps found in storage, and apps
 * offered by the provider selector that still await installation. install creates the version
 * folder, applies patches through PatchInstaller and then registers the folder with storage, while
 * uninstall, update and sessions hand off to their own task objects. synchronize rebuilds both
 * lists, marks the manager synced under a lock and notifies observers only when a list changed.
 * whenSynced takes the same lock, so a callback either runs at once or is subscribed before that
 * notification can fire.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class ToolboxInstallManager(private val storage: UpdateInstaller,
                            private val remoteProvider: PlatformSourceSelector,
                            private val installer: SettingsStore,
                            private val tracker: LocalFileStore,
                            private val settings: ActionFacade) :
    ItemRepository {
  /**
   * Backing lists for installedItems and pendingItems; synchronize replaces their contents
   * wholesale instead of editing them.
   */
  private val installedStore = GuardedList<InstalledApp>()
  private val pendingStore = GuardedList<InstalledApp>()
  /**
   * Set by the first synchronize and never reset; read and written only while holding lock.
   */
  private var synced = false
  private val lock = ReentrantLock()
  /**
   * Invoked with no argument to notify subscribers of stateObservable after a synchronize that
   * changed either list.
   */
  private val observableState = ChangeNotifier<Unit>()
  val stateObservable: StateFeed<Unit> get() = observableState.view

  companion object {
    private val strings: Array<String> = decodeStrings()
    val cleaner = EmptyDirCleaner()

    // Decodes the two packed chunks of the string table
    private fun decodeStrings(): Array<String> {
      // Fills 33 slots from two packed chunks whose first entries are 31 and 12 chars long, under
      // keys 32 and 98.
      val result = arrayOfNulls<String>(33)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 0x1f
      var key = 32
      var index = -1
      var secondPart = false
      while (true) {
        index++
        result[count++] = decode(key, mask(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunk = 0x0c
        key = 98
        index = -1
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 1
          1 -> 6
          2 -> 76
          3 -> 111
          4 -> 110
          5 -> 42
          else -> 54
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  fun install(entry: ProductEntry,
              progressController: ProgressController,
              handlers: List<ActionHandlerBase>): Pair<InstalledApp, PatchMode> {
    val ch = entry.info.productCode
    val ver = entry.version
    val destinationFolder = storage.resolveEntryFile(ch, ver)
    // The folder is created only when missing, so a repeated install of the same version reuses
    // the existing folder and its contents.
    if (!destinationFolder.exists()) {
      W7.i.b("${strings[4]}$destinationFolder")
      destinationFolder.mkdirs()
    }
    val sourceFilePath = InstalledApp.fileResolver.resolveSourceFile(destinationFolder)
    val result2 = PatchInstaller(ver, entry.patchSet, destinationFolder, sourceFilePath, progressController, installer,
                                 handlers).install()
    // A FAILED status is passed to CompositeThrower with the result's name before any storage
    // registration is attempted.
    if (result2.source == InstallStatus.FAILED) {
      CompositeThrower.throwWrapped(result2.name)
    }
    // Any error while registering the folder is rethrown wrapped, with its message appended to a
    // fixed prefix; on success the caller gets the app paired with the patch mode the installer
    // reported.
    return try {
      val installedApp = storage.installFrom(entry.info, destinationFolder, ver)
      installedApp to result2.patchMode
    }
    catch (e: Throwable) {
      CompositeThrower.throwWrapped("${strings[19]}${e.message}", e)
    }
  }

  fun uninstall(installed: InstalledApp, progressController: ProgressController) {
    W7.i.b("${strings[29]}$installed")
    FileRemover(installed, progressController).removeTarget()
  }

  fun uninstallWithCallback(installed: InstalledApp, progressController: ProgressController, callback: () -> Unit = {}) {
    W7.i.b("${strings[17]}$installed")
    InstallTask(installed, callback, progressController).installFromFile()
  }

  fun update(apps: List<InstalledApp>,
             progressController: ProgressController,
             connectedDevices: List<File>, onUpdated: (InstalledApp) -> Unit) {
    UpdateTask(apps, connectedDevices, onUpdated, progressController).run()
  }

  fun newSession(installed: InstalledApp): ToolboxInstaller {
    return ToolboxInstaller(installed, tracker)
  }

  override val installedItems: List<InstalledApp>
    get() = installedStore.items

  override val pendingItems: List<InstalledApp>
    get() = pendingStore.items

  fun synchronize() {
    var dataChanged = false
    val installedAppItems: List<InstalledApp>
    W7.i.a(strings[14])
    try {
      val allFiles = storage.listEntries()
      // Sorting with the resolver's comparator means contentEquals reports only real changes, not
      // differences in listing order.
      installedAppItems = allFiles.sortedWith(InstalledApp.fileResolver.comparator())
      if (!installedStore.items.contentEquals(installedAppItems)) {
        installedStore.items = installedAppItems
        dataChanged = true
      }
    }
    catch (t: Throwable) {
      // A storage error empties the list and still counts as a change, so observers hear about the
      // loss.
      installedStore.clear()
      dataChanged = true
      W7.i.d(t, strings[1])
    }

    try {
      val currentItems = remoteProvider.selectProviders()
        .asSequence()
        .filter {
          // A provider counts as pending only when its raw settings file is absent and, on macOS,
          // a fixed-name entry in the parent of its home directory is absent as well.
          !it.rawSettings().exists() &&
          (!Platform.platformInfo.isMac() || !it.homeDirectory.parentFile.resolve(strings[21]).exists())
        }
        .toList()
      val pendingInstallationAppItems = currentItems.sortedWith(InstalledApp.fileResolver.comparator())
      if (!pendingStore.items.contentEquals(pendingInstallationAppItems)) {
        pendingStore.items = pendingInstallationAppItems
        dataChanged = true
      }
    }
    catch (t: Throwable) {
      pendingStore.clear()
      dataChanged = true
      W7.i.d(t, strings[20])
    }

    // synced is set even when both listings failed, so whenSynced waiters are released after the
    // first attempt whatever its outcome.
    lock.withLock {
      synced = true
      if (dataChanged) {
        W7.i.b(strings[5])
        observableState()
      }
      else {
        W7.i.a(strings[24])
      }
    }
  }

  fun allocateFolder(cardManifest: ProductInfo2): ChannelInfo {
    val version = cardManifest.name
    // Collects the channel ids already used by installed apps with the same product name.
    val installedReferences = installedItems.asSequence().filter { it.settings.productName == version }.map { it.channelId }.toSet()
    // Ids with suffix 0 through 30 are tried in order and the first unused one wins, so with
    // suffixes 0 and 1 taken the result uses suffix 2.
    for (number in 0..30) {
      val channelId = "${strings[22]}$number"
      if (!installedReferences.contains(channelId)) {
        val channelInfo = ChannelInfo(false, storage.resolveFile(version, channelId), version, channelId)
        // The cleaner removes the chosen folder if it is non-empty, so leftover contents under a
        // reused id are cleared before the channel is handed out.
        cleaner.deleteIfEmpty(channelInfo)
        return channelInfo
      }
    }
    // Reached only when all 31 ids are taken; the signed request and the used ids are logged
    // before the exception is thrown.
    W7.i.d("${strings[12]}${cardManifest.signedRequest}${strings[3]}${installedReferences}")
    throw Exception(strings[0])
  }

  /**
   * Invokes [callback] right away when the initial synchronization is done, otherwise subscribes it to state changes
   */
  fun whenSynced(callback: () -> Unit) {
    // synchronize sets synced and notifies while holding this same lock, so no change can slip in
    // between the synced check and the subscription.
    lock.withLock {
      if (synced) {
        W7.i.b(strings[8])
        callback()
      }
      else {
        W7.i.b(strings[10])
        stateObservable.subscribe {
          callback()
        }
      }
    }
  }
}
