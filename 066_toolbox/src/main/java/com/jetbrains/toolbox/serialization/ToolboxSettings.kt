/*
 * Holds the persisted settings tree and the operations that read and change it, mainly the
 * per-project map and two ordered app lists, primary and secondary. The list-editing methods
 * choose between those two lists by comparing a key against entries of a string table. The
 * companion object fills that table once, when the class initializes, by XOR-decoding
 * length-prefixed chunks, and it also builds three Json instances, each set up by its own config
 * object.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.e.Json

import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.getDateFormatter

import java.io.File
import java.time.Instant

@Serializable
data class ToolboxSettings(
  val general: ApplicationSettings = ApplicationSettings(),
  val enabled: Boolean = true,
  var installDir: String? = null,
  @SerialName("channel_rollback_max_history") val rollbackHistoryLimit: Int = 2,
  val apps: AppLists = AppLists(),
  var projects: MutableMap<String, ProjectEntry2> = mutableMapOf(),
  val network: NetworkSettings = NetworkSettings(),
  @SerialName("shell_scripts") val shellScripts: ProxySettings = ProxySettings(),
  val notifications: ToggleState = ToggleState(),
  val schedule: Appearance = Appearance(),
  val shortcuts: UiSettings = UiSettings(),
  val ui: UpdateOptions = UpdateOptions(),
  val experimental: ExperimentalSettings = ExperimentalSettings(),
  @SerialName("jetbrains_account") val account: AccountSettings = AccountSettings()
) {
  /**
   * A null or empty value falls back to the data directory. A value with the checked prefix has
   * its first character replaced by the user home's absolute path. Any other value is returned
   * unchanged.
   */
  fun resolveInstallDirectory(): String {
    val raw = installDir
    if (raw.isNullOrEmpty()) return ToolboxPaths.dataDirPath
    if (raw.startsWith("")) return "${ToolboxPaths.userHome.absolutePath}${raw.substring(1)}"
    return raw
  }

  fun getSelectedApp(projectPath: String): AppChannel {
    return projects[projectPath]?.selectedApp ?: AppChannel.empty
  }

  /**
   * Counts positions across primary and then secondary as one sequence. A missing pair returns the
   * combined size, so with 2 primary and 3 secondary entries a miss gives 5.
   */
  fun indexOfApp(applicationId: String, channel: String): Int {
    var offset = 0
    for (channelItem in apps.primary) {
      if (channelItem.applicationId == applicationId && channelItem.channelId == channel) return offset
      offset++
    }
    for (channelItem in apps.secondary) {
      if (channelItem.applicationId == applicationId && channelItem.channelId == channel) return offset
      offset++
    }
    return offset
  }

  fun setInstallDirectory(directory: String) {
    // Storing null for the default path keeps the field unset, so resolveInstallDirectory returns
    // dataDirPath again.
    installDir = if (directory == ToolboxPaths.dataDirPath) null else directory
  }

  fun setProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
    // Map.compute passes the current entry, or null, to the updater and stores its result. A null
    // result removes the key.
    projects.compute(projectPath, SpecialFlagUpdater(specialKey, value))
  }

  fun setProjectChannel(projectPath: String, applicationId: String, channelId: String) {
    projects.compute(projectPath, ChannelUpdater(applicationId, channelId))
  }

  fun clearProjectApp(projectPath: String) {
    projects[projectPath]?.selectedApp = null
  }

  fun normalizeProjectKeys() {
    val fixed = projects.entries.map {
      // If two keys become equal after the replacement, toMap keeps the later entry and drops the
      // other.
      it.key.replace("", File.separator) to it.value
    }.toMap()
    projects = fixed.toMutableMap()
  }

  fun clearApps(key: String) {
    if (key == stringTable[15]) {
      apps.primary.clear()
    } else {
      apps.secondary.clear()
    }
  }

  fun addApp(applicationId: String, channel: String, force: Boolean = false, key: String = stringTable[34]) {
    val target = if (key == stringTable[15]) apps.primary else apps.secondary
    // Without force, only a list that already has entries grows, so an empty list stays empty.
    if (force || target.isNotEmpty()) {
      target.add(AppChannel(applicationId, channel))
    }
  }

  fun removeApp(applicationId: String, channel: String, key: String = stringTable[15]) {
    val target = if (key == stringTable[15]) apps.primary else apps.secondary
    target.removeAll { candidate ->
      candidate.applicationId == applicationId && candidate.channelId == channel
    }
  }

  fun insertApp(applicationId: String, channel: String, order: Int, key: String = stringTable[15]) {
    val target = if (key == stringTable[15]) apps.primary else apps.secondary
    // An order equal to the size appends at the end. With 3 entries, order 3 inserts last, while
    // order 5 falls back to an unforced addApp.
    if (target.size >= order) {
      target.add(order, AppChannel(applicationId, channel))
    } else {
      addApp(applicationId, channel, false, key)
    }
  }

  fun getParsedTimestamps(): Map<String, Instant> {
    // Entries with an empty timestamp are left out. Timestamps that fail to parse map to
    // Instant.MIN, so they sort before all valid ones.
    return projects.filterValues { it.timestamp.isNotEmpty() }.map { (key, value) ->
      key to try {
        Instant.from(getDateFormatter().parse(value.timestamp))
      } catch (_: Throwable) {
        Instant.MIN
      }
    }.toMap()
  }

  fun getEnabledProjectPaths(): Set<String> {
    return projects.filter { it.value.enabled }.keys.toSet()
  }

  fun getResolvedShellPath(): String? {
    val raw = shellScripts.host
    if (raw.isNullOrEmpty()) return null
    if (raw.startsWith("")) return "${ToolboxPaths.userHome.absolutePath}${raw.substring(1)}"
    return raw
  }

  companion object {
    /**
     * Holds 57 slots that the init block fills in order. It is declared first so the array exists
     * before init writes to it.
     */
    private val stringTable: Array<String> = Array(57) { "" }

    val compactJson: Json = Json { CompactJsonConfig.configure(this) }
    val prettyJson: Json = Json { PrettyJsonConfig.configure(this) }
    val minimalJson: Json = Json { MinimalJsonConfig.configure(this) }

    init {
      // Decodes the length-prefixed string table: one block with mask 11, then one with mask 85.
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = '\n'.code
      var pos = -1
      var mask = 11
      var secondBlock = false
      while (true) {
        // The pre-increment skips the length character that was read at the end of the previous
        // chunk.
        pos++
        stringTable[count++] = decrypt(mask, decodeChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < dataLength) {
          // The character after each chunk gives the length of the next chunk.
          chunkLength = data[pos].code
          continue
        }
        // After the first block runs out, the loop resets once to the second block with its own
        // starting length and mask. It stops when the second block is exhausted.
        if (secondBlock) break
        data = ""
        dataLength = data.length
        chunkLength = '\u0003'.code
        pos = -1
        mask = 85
        secondBlock = true
      }
    }

    private fun decodeChars(encoded: String): CharArray {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
      }
      return chars
    }

    private fun decrypt(mask: Int, data: CharArray): String {
      for (position in data.indices) {
        // The key repeats every 7 characters. Because XOR undoes itself, the same mask and key
        // applied to encoded data give back the plain text.
        val keyMask = when (position % 7) {
          0 -> 26
          1 -> 102
          2 -> 20
          3 -> 106
          4 -> 91
          5 -> 105
          else -> 83
        }
        data[position] = (mask xor keyMask xor data[position].code).toChar()
      }
      // intern returns the canonical shared String instance.
      return String(data).intern()
    }
  }
}
