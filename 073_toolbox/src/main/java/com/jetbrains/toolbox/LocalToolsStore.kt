/*
 * Tracks the builds of one product from the shared item model and, whenever that list changes or a
 * refresh is forced, rebuilds a list of app entries from the current user's registry on Windows.
 * applyModel and refresh only queue a notifyEvent. A launched coroutine then runs collectEntries
 * and publishEntries under one lock. collectEntries treats each subkey of one registry key as a
 * version and reads executable paths from a version-specific subkey. Each path that passes
 * validation becomes an entry with open-with items for the matching backend build and for every
 * build in the current snapshot.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolEntry
import com.jetbrains.toolbox.serialization.VersionSource
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.h.u_
import org.tinylog.b.VX

class LocalToolsStore(private val context: FileLocator) : ModelBase() {

  /**
   * Lets only one coroutine collect and publish at a time, so two events produce two back-to-back
   * publishes rather than interleaved ones.
   */
  private val lock = ReentrantLock()

  /**
   * Holds a snapshot list that is replaced whole and never changed in place, so the background
   * collector can read it without taking the lock.
   */
  private val entries = AtomicReference<List<BuildInfo>>(emptyList())

  /**
   * Keeps the currentItem of each application whose productId equals strings[17]. It fires an
   * event only when the new list differs by List equality, which is order-sensitive, so the same
   * builds in the same order cause no refresh.
   */
  override fun applyModel(model: ItemModel) {
    val filteredModel = ArrayList<BuildInfo>()
    for (entry in model.applications) {
      if (entry.productId == strings[17]) {
        filteredModel.add(entry.currentItem)
      }
    }

    if (filteredModel != entries.get()) {
      entries.set(filteredModel)
      notifyEvent(UpdateReason.LOCAL_ENTRIES_CHANGED)
    }
  }

  /**
   * Unlike applyModel, this always queues a collection without comparing anything.
   */
  override fun refresh() {
    notifyEvent(UpdateReason.FORCED_UPDATE)
  }

  /**
   * Returns at once. Collection runs later on the launched coroutine, inside the lock.
   */
  private fun notifyEvent(event: UpdateReason) {
    CoroutineLauncher.launch {
      lock.withLock {
        publishEntries(collectEntries(), event)
      }
    }
  }

  private fun collectEntries(): List<AppEntry> {
    val foundEntries = ArrayList<AppEntry>()

    // Open-with entries are only collected on Windows.
    if (!OperatingSystem.isWindows()) return foundEntries
    // Registry subkeys are matched against these locally known items by id.
    val locallyAvailableApplications = context.getItems()

    val currentToolBoxVersion = VersionSource(strings[2])
    val toolboxRegistryKey = strings[12]
    val mainKeySubKeys =
      ExecutableInspector.listSubKeys(RegistryHive.RegistryHive_HKCU, toolboxRegistryKey)
    // A subkey is skipped when no single local item has the id strings[8] plus the subkey name.
    mainKeySubKeys.forEach { toolboxVersion ->
      val backendBuild = locallyAvailableApplications.findSingleById(strings[8] + toolboxVersion)
      if (backendBuild == null) {
        VX.b(strings[27] + toolboxVersion + strings[26])
        return@forEach
      }

      val versionSource = VersionSource(toolboxVersion)
      // Versions at or above the current constant use the newer layout. For example, a subkey
      // equal to the current version takes strings[25].
      val useNewRegistry = currentToolBoxVersion <= versionSource
      val subKeyName =
        // Newer versions keep the open-with executables under a different key
        if (useNewRegistry) {
          "$toolboxRegistryKey\\$toolboxVersion${strings[25]}"
        } else {
          "$toolboxRegistryKey\\$toolboxVersion${strings[14]}"
        }
      val valueNames = ExecutableInspector.listValueNames(RegistryHive.RegistryHive_HKCU, subKeyName)
      valueNames.forEach { productName ->

        val rawKeyValue = ExecutableInspector.readValue(RegistryHive.RegistryHive_HKCU, subKeyName, productName)

        // Older registry layouts carry a prefix in front of the executable path
        val quoteStartingIndex = rawKeyValue.indexOf(if (useNewRegistry) "" else strings[11])
        val filePath = if (quoteStartingIndex > 0) rawKeyValue.drop(quoteStartingIndex) else rawKeyValue;

        // The prefix check ignores case.
        if (!filePath.startsWith(strings[3], true)) {
          VX.b(strings[20] + productName + strings[0] + subKeyName + strings[31])
          return@forEach
        }

        val normalizedFilePath = normalizeSlashes(filePath)
        // A difference is only reported; the normalized path is the one used from here on.
        if (filePath != normalizedFilePath) {
          VX.b(strings[13] + filePath + strings[10] + normalizedFilePath)
        }

        val executableFile = File(normalizedFilePath)
        if (!executableFile.isAbsolute) {
          VX.b(strings[29] + normalizedFilePath + strings[21] + productName + strings[4] + subKeyName + strings[6])
          return@forEach
        }

        if (!executableFile.exists()) {
          VX.b(strings[18] + normalizedFilePath + strings[30] + productName + strings[4] + subKeyName + strings[32])
          return@forEach
        }

        // Latest modification time of the executable and its companion files.
        var innerMaxTimeModified = executableFile.lastModified()

        // Each suffix is joined to u_.g(executableFile) in the canonical parent directory.
        // lastModified returns 0 for a missing file, so absent companions never raise the maximum.
        listOf(strings[19], strings[7], strings[5]).forEach {
          val timeModified = File(executableFile.canonicalFile.parent + File.separator + u_.g(executableFile) + it).lastModified()
          if (timeModified > innerMaxTimeModified) {
            innerMaxTimeModified = timeModified
          }
        }

        VX.a(strings[28] + executableFile.absolutePath + strings[22] + Instant.ofEpochMilli(innerMaxTimeModified).formatInstant())

        val newEntry = AppEntry(
          u_.g(executableFile),
          executableFile.absolutePath,
          executableFile.absolutePath,
          Instant.ofEpochMilli(innerMaxTimeModified)
        )
        // The backend build for this registry version comes first, followed by the builds in the
        // snapshot as it stands at this moment.
        newEntry.addOpenItem(ToolEntry.FACTORY.create(backendBuild, ""))

        // Also register every currently known build as an open-with target
        for (installedBuild in entries.get()) {
          val newOpenWith = ToolEntry.FACTORY.create(installedBuild, "")
          newEntry.addOpenItem(newOpenWith)
        }
        foundEntries.add(newEntry)
      }
    }
    return foundEntries
  }

  @Suppress("UNCHECKED_CAST")
  companion object {
    private val strings: Array<String>

    init {
      // Fills 33 slots over two passes: the first uses key 109, and the later stage 0 uses key 50.
      val table = arrayOfNulls<String>(33)
      var index = 0
      var data = ""
      var dataLength = "".length
      // The first chunk has a fixed length of 5. After that, each chunk's length is read from the
      // character just before it, which position++ then skips.
      var chunkLength = '\u0005'.code
      var position = -1
      outer@ while (true) {
        var key = 109
        position++
        var chunk = data.substring(position, position + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decode(key, prepare(chunk))
          if (stage == 0) {
            table[index++] = decoded
            position += chunkLength
            if (position < dataLength) {
              chunkLength = data[position].code
            } else {
              break@outer
            }
          } else {
            table[index++] = decoded
            position += chunkLength
            if (position < dataLength) {
              chunkLength = data[position].code
              continue@outer
            }
            data = ""
            dataLength = "".length
            chunkLength = '"'.code
            position = -1
          }
          key = 50
          position++
          chunk = data.substring(position, position + chunkLength)
          stage = 0
        }
      }
      strings = table as Array<String>
    }

    /**
     * Only single-character chunks get an extra XOR with 0x3e before decode runs.
     */
    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    /**
     * XORs each character with the key combined with one of seven masks, chosen by position modulo
     * 7, then interns the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
      var position = 0
      while (chars.size > position) {
        val mask = when (position % 7) {
          0 -> 110
          1 -> 40
          2 -> 86
          3 -> 109
          4 -> 85
          5 -> 102
          else -> 62
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
        position++
      }
      return String(chars).intern()
    }
  }
}
