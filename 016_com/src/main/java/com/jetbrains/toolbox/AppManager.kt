/*
 * Coordinates installed and available application entries. install runs a PatchInstaller into a
 * directory resolved from the install storage and then imports the result, while remove, launch
 * and process hand their work to separate installer helpers. refresh rebuilds two guarded lists,
 * one from the storage listing and one from the remote list, and notifies subscribers only when a
 * list changed or a load failed. The ready flag and whenReady share one lock, so callbacks
 * registered before the first refresh run once it publishes. allocateDirectory picks an unused
 * alias-numbered subdirectory for a new entry.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.a.W8

class AppManager(
  private val storage: InstallDirectory,
  private val remote: PlatformListProvider,
  private val installer: AppContext,
  private val config: FileStorage,
  private val settings: StateHolder
) : AppLogger {

  private val installed: GuardedList<InstalledApp> = GuardedList()
  private val pending: GuardedList<InstalledApp> = GuardedList()
  /**
   * Set to true at the end of every refresh, even when both loads failed; it is read and written
   * only under lock.
   */
  private var ready = false

  private val lock = ReentrantLock()

  /**
   * Carries a Unit event each time refresh detects a change; whenReady also subscribes here while
   * not ready.
   */
  private val listeners = CacheStore<Unit>()

  fun getListeners(): EntryIndex<Unit> {
    return listeners.getSubscribable()
  }

  /**
   * Resolves the directory from channel and release and creates it if missing. It throws through
   * throwWrapped with the installer's label when the status is FAILED. On success it imports the
   * directory into storage and pairs the imported app with the patch mode the installer chose; an
   * import error is rethrown with its message appended.
   */
  fun install(entry: UpdateEntry, progress: ProgressTask, installers: List<BaseInstaller>): Pair<InstalledApp, PatchMode> {
    val channelId = entry.source.channelId
    val release = entry.release
    val file = storage.resolveEntryFile(channelId, release)
    if (!file.exists()) {
      W8.i.b("${strings[23]}$file")
      file.mkdirs()
    }
    // The directory may have just been created and be empty; whatever fromDirectory reads is
    // passed unchanged to PatchInstaller.
    val secondary = InstalledApp.factory.fromDirectory(file)
    val pair = PatchInstaller(release, entry.patches, file, secondary, progress, installer, installers).install()
    if (pair.target == InstallStatus.FAILED)
      throwWrapped(pair.label)
    return let {
      return try {
        storage.importEntry(entry.source, file, release) to pair.patchMode
      } catch (e: Throwable) {
        throwWrapped("${strings[21]}${e.message}", e)
      }
    }
  }

  fun remove(app: InstalledApp, progress: ProgressTask) {
    W8.i.b("${strings[8]}$app")
    ApplicationInstaller(app, progress).execute()
  }

  fun launch(app: InstalledApp, progress: ProgressTask, callback: () -> Unit = {}) {
    W8.i.b("${strings[10]}$app")
    UpdateInstaller(app, callback, progress).install()
  }

  fun process(apps: List<InstalledApp>, progress: ProgressTask, files: List<File>, action: (InstalledApp) -> Unit) {
    ItemProcessor(apps, files, action, progress).processItems()
  }

  fun createAdapter(app: InstalledApp): AppInstaller {
    return AppInstaller(app, config)
  }

  override fun getInstalled(): List<InstalledApp> {
    return pending.getItems()
  }

  override fun getPending(): List<InstalledApp> {
    return installed.getItems()
  }

  /**
   * Each load is guarded on its own, so a failure clears only that list and still counts as a
   * change, which lets subscribers see the emptied state. Both lists are sorted with the shared
   * factory comparator before the comparison.
   */
  fun refresh() {
    var changed = false
    W8.i.a(strings[18])
    try {
      val installedVersions = storage.listEntries().sortedWith(InstalledApp.factory.getComparator());
      if (!installed.getItems().haveSameElements(installedVersions)) {
        installed.setItems(installedVersions)
        changed = true
      }
    } catch (e: Throwable) {
      installed.clear()
      changed = true
      W8.i.d(e, strings[2])
    }
    // On macOS a remote entry is also dropped when the parent of its install directory contains
    // the child named by strings[11].
    try {
      // Keeps only the entries whose files are not present on disk
      val availableVersions = remote.loadList().filter { it.executableFile().exists().not() && (PlatformInfo.isMac().not() || it.installDir.parentFile.resolveChild(strings[11]).exists().not())}.sortedWith(InstalledApp.factory.getComparator());
      if (!pending.getItems().haveSameElements(availableVersions)) {
        pending.setItems(availableVersions)
        changed = true
      }
    } catch (e: Throwable) {
      pending.clear()
      changed = true
      W8.i.d(e, strings[28])
    }
    // ready is set and the event is published under the same lock that whenReady takes, so a
    // concurrent whenReady either sees ready as true or has already subscribed before the publish.
    lock.withLock {
      ready = true
      if (changed) {
        W8.i.b(strings[15])
        listeners.publishUnit()
      } else {
        W8.i.a(strings[27])
      }
    }
  }

  /**
   * Gathers the product names already used for this id among the getPending entries. It returns
   * the first alias strings[5] plus an index from 0 to 30 that is not taken, after running
   * cleaner.deleteIfEmpty on that spec. For example, with indexes 0 and 1 taken, index 2 is used.
   * When all 31 are taken, it logs the path and the names, then throws.
   */
  fun allocateDirectory(path: EntryPath): AppSpec {
    val id = path.id;
    val installedVersions = getPending().filter { it.manifest.id == id }.map { it.getProductName() }.toSet();
    // Takes the first alias suffix from 0 to 30 that is not in use yet
    for (index in 0..30) {
      val aliasName = "${strings[5]}$index"
      if (!installedVersions.contains(aliasName)) {
        val spec = AppSpec(false, storage.resolveSubPath(id, aliasName), id, aliasName)
        cleaner.deleteIfEmpty(spec)
        return spec
      }
    }
    W8.i.d("${strings[3]}${path.toEncodedJson()}${strings[20]}$installedVersions")
    throw Exception(strings[19])
  }

  /**
   * When refresh has already run, the callback runs at once on the caller's thread while the lock
   * is held. Otherwise a listener is subscribed that calls whenReady again on the next publish,
   * and by then ready is true.
   */
  fun whenReady(callback: () -> Unit) {
    lock.withLock {
      if (ready) {
        W8.i.b(strings[31])
        callback()
      } else {
        W8.i.b(strings[13])
        getListeners().subscribe { whenReady(callback) }
      }
    }
  }

  companion object {
    private val cleaner = DirectoryCleaner()
    private val strings: Array<String> = buildStrings()
  }
}

// Decodes the string table: two encoded blocks, each a run of length-prefixed segments.
private fun buildStrings(): Array<String> {
  // Fills the 33 slots in order. The current length character gives the segment size, the segment
  // is decoded with the block's key, and the character right after it gives the next size. When
  // the first block is used up, the second starts with its own initial length and key, and the
  // table is returned when that block ends.
  val strings: Array<String> = Array(33, { _ -> "" })
  var index = 0
  var `val`: Char = 9.toChar()
  var key = 81
  var secondBlock = false
  var i = -1
  var string = ""
  var length = string.length
  while (true) {
    i++
    val buffer = string.substring(i, i + `val`.toInt())
    strings[index++] = decodeString(key, decodeChars(buffer))
    i += `val`.toInt()
    if (i < length) {
      `val` = string[i]
      continue
    }
    if (secondBlock) return strings
    string = ""
    length = string.length
    `val` = 53.toChar()
    key = 15
    secondBlock = true
    i = -1
  }
}

/**
 * Only a one-character segment gets an extra XOR before the positional pass; longer segments
 * become char arrays unchanged.
 */
private fun decodeChars(array: String): CharArray {
  val chars = array.toCharArray()
  if (chars.size < 2)
    chars[0] = (chars[0].toInt() xor 42).toChar()
  return chars
}

/**
 * XORs each character in place with a mask chosen by its position modulo 7, where every mask is
 * combined with the block key, then interns the result.
 */
private fun decodeString(param: Int, chars: CharArray): String {
  chars.forEachIndexed({ index, char ->
    run {
      when (index % 7) {
        0 -> chars[index] = (char.toInt() xor (44 xor param)).toChar()
        5 -> chars[index] = (char.toInt() xor (126 xor param)).toChar()
        4 -> chars[index] = (char.toInt() xor (122 xor param)).toChar()
        1 -> chars[index] = (char.toInt() xor (68 xor param)).toChar()
        6 -> chars[index] = (char.toInt() xor (42 xor param)).toChar()
        2 -> chars[index] = (char.toInt() xor (7 xor param)).toChar()
        3 -> chars[index] = (char.toInt() xor (31 xor param)).toChar()
      }
      return@run
    }
  })
  return String(chars).intern()
}
