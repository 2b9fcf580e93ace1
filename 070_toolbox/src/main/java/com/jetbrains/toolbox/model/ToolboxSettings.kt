/*
 * Holds the persisted settings as a serializable data class and the operations that edit its
 * nested channel lists and per-project map in place. Channel helpers pick either the channels list
 * or the groups list through a key compared with a shared string table, which the companion object
 * builds once when the class loads. Project helpers look up entries by path and leave paths with
 * no entry absent rather than creating them. The companion object also holds three Json instances,
 * each built from a different settings configuration.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DefaultDirs
import com.jetbrains.toolbox.timestampFormatter
import java.io.File
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ToolboxSettings(
    var generalSettings: DownloadSettings = DownloadSettings(),
    var enabled: Boolean = true,
    var customDirectory: String? = null,
    @SerialName("channel_rollback_max_history") var rollbackMaxHistory: Int = 2,
    var channelLists: ChannelList = ChannelList(),
    var projects: MutableMap<String, ItemSettings> = mutableMapOf(),
    var extraSettings: AppSettings2 = AppSettings2(),
    @SerialName("shell_scripts") var shellScripts: UpdateSettings = UpdateSettings(),
    var updateSettings: ToggleState = ToggleState(),
    var lastCheck: DownloadConfig = DownloadConfig(),
    var window: Notification = Notification(),
    var notifications: UpdateOptions = UpdateOptions(),
    var experiments: UpdateConfig2 = UpdateConfig2(),
    @SerialName("jetbrains_account") var jetbrainsAccount: Label = Label()
) {
  /**
   * Searches channels first, then groups, as one combined sequence, so an index past the channels
   * count points into groups.
   */
  fun indexOfChannel(applicationId: String, channel: String): Int {
    val allChannels = channelLists
    val combined = allChannels.channels + allChannels.groups
    combined.forEachIndexed { index, applicationChannel ->
      if (applicationChannel.applicationId == applicationId && applicationChannel.channelId == channel) return index
    }
    // With no match this is one past the last combined index: for 2 channels and 1 group a miss
    // returns 3.
    return allChannels.channels.size + allChannels.groups.size
  }

  fun getCustomDirectoryPath(): String? = shellScripts.name?.takeIf { it.isNotEmpty() }?.let {
    if (it.startsWith("")) DefaultDirs.instance.homeDir.absolutePath + it.substring(1) else it
  }

  fun resolveDirectory(): String = customDirectory?.takeIf { it.isNotEmpty() }?.let {
    if (it.startsWith("")) DefaultDirs.instance.homeDir.absolutePath + it.substring(1) else it
  } ?: DefaultDirs.instance.localDataDirPath

  fun setDirectory(directory: String) {
    // Storing null for the default path makes resolveDirectory fall back to it, so the default is
    // never saved as a custom value.
    customDirectory = if (directory == DefaultDirs.instance.localDataDirPath) null
    else directory
  }

  fun getEnabledProjectPaths(): Set<String> {
    val enabledProjects = projects.filterValues { it.enabled }
    return enabledProjects.keys.toList().toSet()
  }

  fun setProjectFlag(projectPath: String, specialKey: String, value: Boolean) {
    // Map.compute keeps a missing path missing because the lambda returns null for it.
    projects.compute(projectPath) { _, settings -> settings?.withEnabled(specialKey, value) }
  }

  fun getProjectChannel(projectPath: String): ApplicationChannel =
    projects[projectPath]?.defaultOpenItem ?: ApplicationChannel.EMPTY

  fun setProjectChannel(projectPath: String, applicationId: String, channelId: String) {
    // The entry is replaced by a copy rather than edited in place; an absent path stays absent.
    projects.compute(projectPath) { _, settings ->
      settings?.copy(defaultOpenItem = ApplicationChannel(applicationId, channelId))
    }
  }

  fun clearProjectChannel(projectPath: String) {
    // Edits the stored entry directly, and does nothing if the path has no entry.
    projects[projectPath]?.defaultOpenItem = null
  }

  fun clearChannels(key: String) {
    // Only an exact match with this table entry clears channels; any other key clears groups.
    if (key == strings[15]) {
      channelLists.channels.clear()
    } else {
      channelLists.groups.clear()
    }
  }

  fun addChannel(
      applicationId: String,
      channel: String,
      force: Boolean = false,
      key: String = strings[15]
  ) {
    val targetList = if (key == strings[15]) channelLists.channels else channelLists.groups
    // Without force, an empty list is left empty; only a list that already has entries is appended
    // to.
    if (force || targetList.size > 0) {
      targetList.add(ApplicationChannel(applicationId, channel))
    }
  }

  fun removeChannel(applicationId: String, channel: String, key: String = strings[15]) {
    val targetList = if (key == strings[15]) channelLists.channels else channelLists.groups
    targetList.removeAll { it.applicationId == applicationId && it.channelId == channel }
  }

  fun insertChannel(
      applicationId: String,
      channel: String,
      order: Int,
      key: String = strings[0]
  ) {
    val targetList = if (key == strings[15]) channelLists.channels else channelLists.groups
    // An order equal to the size appends at the end; a larger order falls through to addChannel
    // without force, so it is dropped when the list is empty.
    if (targetList.size >= order) {
      targetList.add(order, ApplicationChannel(applicationId, channel))
    } else {
      addChannel(applicationId, channel, false, key)
    }
  }

  fun normalizeProjectPaths() {
    // Builds a new mutable map; if two paths map to the same key, the later entry wins.
    projects = projects.mapKeys { (path, _) ->
      path.replace("", File.separator)
    }.toMutableMap()
  }

  companion object {
    /**
     * Filled once when the companion is first used, before any channel helper reads it.
     */
    private val strings: Array<String> = decodeStrings()

    // Reads the length-prefixed string table: the first block is keyed with 74, the second with 38
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(57)
      var count = 0
      var data = ""
      var key = 74
      var chunkLength = 5
      var start = -1
      var secondBlock = false
      while (true) {
        start++
        decoded[count++] = xorChars(key, toCharBuffer(data.substring(start, start + chunkLength)))
        // The character right after each chunk gives the length of the next chunk.
        start += chunkLength
        if (start < data.length) {
          chunkLength = data[start].code
        } else if (!secondBlock) {
          secondBlock = true
          data = ""
          key = 38
          chunkLength = 10
          start = -1
        } else {
          break
        }
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun xorChars(
      key: Int,
      bytes: CharArray
    ): String {
      var i = 0
      while (i < bytes.size) {
        // Each character is combined with the block key and a value that repeats every seven
        // positions.
        bytes[i] = (bytes[i].code xor key xor when(i % 7) {
          1 -> 91
          2 -> 126
          3 -> 88
          4 -> 15
          5 -> 96
          6 -> 83
          else -> 36
        }).toChar()
        ++i
      }
      // Interning lets equal decoded strings share one instance.
      return String(bytes).intern()
    }

    private fun toCharBuffer(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra transform with 83 before the main pass.
        chars[0] = (chars[0].code xor 83).toChar()
      }
      return chars
    }

    val defaultJson: Json =
      Json { DefaultJsonSettings.configure(this) }
    val strictJson: Json =
      Json { StrictJsonSettings.configure(this) }
    val lenientJson: Json =
      Json { CompactJsonSettings.configure(this) }
  }

  fun getLastAccessTimes(): Map<String, Instant> {
    // Projects with an empty name are left out of the result.
    return projects
        .filter { it.value.name.isNotEmpty() }
        .map { (key, value) ->
          key to try {
            Instant.from(timestampFormatter.parse(value.name))
          } catch (e: Throwable) {
            // A name that fails to parse maps to Instant.MIN, so it sorts as older than every
            // parsed time.
            Instant.MIN
          }
        }.toMap()
  }
}
