/*
 * Holds the persisted settings as one serializable record and offers helpers that read and edit
 * its nested parts: the install and shell directories, per-project data, and two launcher entry
 * lists. Unset directories fall back or come back null, and the install directory is stored as
 * null when it equals the fallback path. Entry helpers pick the main or extra list by comparing a
 * key with a shared string table. The companion builds that table once and also holds the Json
 * configurations used for storing and exporting.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ToolboxPaths
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Instant

@Serializable
data class SettingsStore(
  var general: Settings = Settings(),
  var autoUpdate: Boolean = true,
  var installDir: String? = null,
  @SerialName("channel_rollback_max_history")
  var rollbackMaxHistory: Int = 2,
  var launcherEntries: ItemLists = ItemLists(),
  var projects: MutableMap<String, ProjectInfo2> = linkedMapOf(),
  var updateSettings: UpdateSettings = UpdateSettings(),
  @SerialName("shell_scripts")
  var shellScripts: ShellScriptSettings = ShellScriptSettings(),
  var windowState: FlagSettings = FlagSettings(),
  var lastUpdateCheck: LastUpdateCheck = LastUpdateCheck(),
  var notifications: NotificationSettings = NotificationSettings(),
  var telemetry: ErrorReport = ErrorReport(),
  var tools: ConnectionInfo = ConnectionInfo(),
  @SerialName("jetbrains_account")
  var jetbrainsAccount: JetBrainsAccount = JetBrainsAccount(),
) {
  fun resolveInstallDir(): String {
    val stored = installDir
    // With no stored value, the fallback path from ToolboxPaths is returned; setInstallDir stores
    // null for that same path, so the two stay in step.
    if (stored.isNullOrEmpty()) return ToolboxPaths.logDirPath
    return if (stored.startsWith("")) ToolboxPaths.userHome.absolutePath + stored.substring(1) else stored
  }

  fun resolveShellDirectory(): String? {
    val stored = shellScripts.directory
    // Null here means no shell script directory has been set.
    if (stored.isNullOrEmpty()) return null
    return if (stored.startsWith("")) ToolboxPaths.userHome.absolutePath + stored.substring(1) else stored
  }

  fun getActiveProjectPaths(): Set<String> =
    projects.filterValues { it.isActive }.keys

  fun getLastOpenedTimes(): Map<String, Instant> {
    // Projects with an empty lastOpened are left out of the map, and values that fail to parse map
    // to Instant.MIN.
    val populated = projects.filterValues { it.lastOpened.isNotEmpty() }
    return populated.mapValues { (_, info) ->
      runCatching { Instant.from(FileUtils.dateFormatter.parse(info.lastOpened)) }
        .getOrDefault(Instant.MIN)
    }
  }

  fun getProjectEntry(projectPath: String): AppChannelEntry =
    projects[projectPath]?.channel ?: AppChannelEntry.default

  /**
   * Indices run across both lists. With 3 items and 2 extras, a match at extras[1] gives 4, and no
   * match gives 5, the combined size.
   */
  fun indexOfEntry(applicationId: String, channel: String): Int {
    val main = launcherEntries.items
    for (i in main.indices) {
      if (main[i].applicationId == applicationId && main[i].channel == channel) return i
    }
    val extra = launcherEntries.extras
    for (i in extra.indices) {
      if (extra[i].applicationId == applicationId && extra[i].channel == channel) return i + main.size
    }
    return main.size + extra.size
  }

  fun setInstallDir(directory: String) {
    installDir = if (directory != ToolboxPaths.logDirPath) directory else null
  }

  fun setProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
    // The updater's result replaces the entry under Map.compute, and a null result removes the
    // project.
    projects.compute(projectPath, ProjectFlagUpdate(specialKey, value))
  }

  fun setProjectChannel(projectPath: String, applicationId: String, channelId: String) {
    projects.compute(projectPath, ProjectChannelUpdate(applicationId, channelId))
  }

  fun clearProjectChannel(projectPath: String) {
    // Does nothing when the project path is absent.
    projects[projectPath]?.let { it.channel = null }
  }

  fun clearEntries(key: String) {
    if (key == strings[6]) launcherEntries.items.clear() else launcherEntries.extras.clear()
  }

  fun addEntry(applicationId: String, channel: String, force: Boolean = false, key: String = strings[6]) {
    val list = if (key == strings[6]) launcherEntries.items else launcherEntries.extras
    // Without force, an entry is added only to a list that already has entries, so an empty list
    // stays empty.
    if (force || list.size > 0) {
      list.add(AppChannelEntry(applicationId, channel))
    }
  }

  fun removeEntry(applicationId: String, channel: String, key: String = strings[15]) {
    val list = if (key == strings[6]) launcherEntries.items else launcherEntries.extras
    list.removeAll(PairMatcher(applicationId, channel)::matches)
  }

  fun insertEntry(applicationId: String, channel: String, order: Int, key: String = strings[6]) {
    val list = if (key == strings[6]) launcherEntries.items else launcherEntries.extras
    // An order up to the list size inserts at that index. For a larger order, such as 5 on a
    // two-entry list, the entry is appended through addEntry without force, so nothing is added if
    // the list is empty.
    if (list.size >= order) {
      list.add(order, AppChannelEntry(applicationId, channel))
    } else {
      addEntry(applicationId, channel, false, key)
    }
  }

  fun normalizeProjectKeys() {
    // Builds a fresh linked map so project order is kept. If two rewritten keys coincide, the
    // later value wins.
    projects = projects.entries.associateTo(linkedMapOf()) { (key, value) ->
      key.replace("", File.separator) to value
    }
  }

  companion object AppSettingsCompanion {
    private val strings: Array<String> = decodeStrings()
    val storeJson: Json = Json {
      // With encodeDefaults, stored output includes fields still at their default values.
      encodeDefaults = true
      prettyPrint = false
    }
    val legacyJson: Json = Json { prettyPrint = true }
    val exportJson: Json = Json { prettyPrint = false }

    // The string table is packed in two segments of length-prefixed chunks, each masked with its own seed
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(57)
      // The returned count is the next free slot, so the second segment fills the table after the
      // first.
      val count = unpack(table, 0, "", 5, 65)
      unpack(table, count, "", 13, 119)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unpack(table: Array<String?>, start: Int, data: String, firstLength: Int, seed: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        table[count++] = unmask(seed, toMaskedChars(data.substring(pos, pos + length)))
        val next = pos + length
        if (next >= data.length) break
        // After the first chunk, each chunk's length is the code of the single character just
        // before it.
        length = data[next].code
        pos = next + 1
      }
      return count
    }

    private fun toMaskedChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    private fun unmask(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val key = when (i % 7) {
          0 -> 125
          1 -> 83
          2 -> 38
          3 -> 43
          4 -> 19
          5 -> 69
          else -> 36
        }
        // Each character is XORed with the seed combined with a key that repeats every seven
        // positions.
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
