/*
 * Holds the serializable Toolbox settings tree, with a default for each constructor field, plus
 * helpers that derive paths and per-project data and edit channel selections in place. The path
 * getters resolve the custom directory and the shell path against the Toolbox base directory, and
 * the project getters filter the mutable projects map. The selection helpers pick the application
 * list or the tool list by comparing a category with entries of a string table built once in the
 * companion object. indexOfSelection treats both lists as one sequence, with applications first.
 */
package com.jetbrains.toolbox.model

import c.b.SerialName
import c.b.Serializable
import c.b.e.Json
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.dateTimeFormatter
import java.io.File
import java.time.Instant

/**
 * Toolbox settings
 *
 * @param customDirectory custom settings directory, null or empty for the default location
 * @param maxNumberOfRollbackVersions how many versions can be rolled back to
 * @param channelSelections channels selected for applications and for tools
 * @param projects known projects keyed by their location
 */
@Serializable
data class ToolboxSettings(
  val settings: AppSettings = AppSettings(),
  var autoUpdate: Boolean = true,
  var customDirectory: String? = null,
  @SerialName("channel_rollback_max_history") val maxNumberOfRollbackVersions: Int = 2,
  val channelSelections: ChannelSelections = ChannelSelections(),
  var projects: MutableMap<String, ProjectEntry> = mutableMapOf(),
  val networkSettings: NetworkSettings = NetworkSettings(),
  @SerialName("shell_scripts") val shellSettings: Rules = Rules(),
  val updateSettings: Limits = Limits(),
  val scriptExecutionTimeoutMinutes: Timing = Timing(),
  val appearance: AppearanceSettings = AppearanceSettings(),
  val updateSettings2: UpdateSettings = UpdateSettings(),
  val notificationSettings: NotificationSettings = NotificationSettings(),
  @SerialName("jetbrains_account") val tokenPayload: TextPayload = TextPayload()
) {

  val resolvedSettingsDirPath: String
    get() {
      // A null or empty value falls back to the default config directory. Any other value has its
      // first character dropped and the rest appended to the base directory's absolute path.
      if (customDirectory.isNullOrEmpty()) {
        return ToolboxPaths.getConfigDirPath()
      } else if (customDirectory!!.startsWith("")) {
        return ToolboxPaths.getBaseDir().absolutePath + customDirectory!!.substring(1)
      } else {
        return customDirectory!!
      }
    }

  /**
   * Keys of the projects whose entry is enabled; disabled projects are left out.
   */
  val projectsLocations: Set<String>
    get() = projects.filterValues { it.enabled }.map { it.key }.toSet()
  val projectsTimestamps: Map<String, Instant>
    get() {
      // Projects with an empty timestamp are skipped, and a timestamp that fails to parse maps to
      // Instant.MIN, so one bad entry never aborts the whole map.
      return projects.filterValues { it.timestamp.isNotEmpty() }.map {
        it.key to try {
          Instant.from(dateTimeFormatter.parse(it.value.timestamp))
        } catch (e: Throwable) {
          Instant.MIN
        }
      }.toMap()
    }

  /**
   * An unknown location and a cleared channel both give ApplicationChannel.EMPTY.
   */
  fun getChannelSelection(projectLocation: String) = projects[projectLocation]?.channel ?: ApplicationChannel.EMPTY

  /**
   * Returns the match's position across both lists, with applications first. With 3 application
   * and 2 tool selections, a tool match at index 1 gives 4, and no match gives 3 + 2 = 5.
   */
  fun indexOfSelection(applicationId: String, channelId: String) =
    channelSelections.applicationSelections.indexOfFirst { selection ->
      selection.applicationId == applicationId && selection.channelId == channelId
    }.takeIf { it != -1 }
      ?: channelSelections.toolSelections.indexOfFirst { selection ->
        selection.applicationId == applicationId && selection.channelId == channelId
      }.takeIf { it != -1 }?.let { index ->
        index + channelSelections.applicationSelections.size
      } ?: channelSelections.let { it.applicationSelections.size + it.toolSelections.size }

  fun updateCustomDirectory(dir: String) {
    // Storing the default config path is turned into null, so resolvedSettingsDirPath takes its
    // default branch.
    customDirectory = dir.takeIf { it != ToolboxPaths.getConfigDirPath() }
  }

  fun setProjectChannel(projectLocation: String, applicationId: String, channelId: String) {
    // Per Map.compute, the updater gets the current entry, or null for a new location. Its result
    // replaces the entry, and a null result removes it.
    projects.compute(projectLocation, ProjectChannelUpdater(applicationId, channelId))
  }

  fun setProjectFlag(projectLocation: String, key: String, value: Boolean) {
    projects.compute(projectLocation, ProjectFlagUpdater(key, value))
  }

  fun clearProjectSelection(projectLocation: String) {
    // Does nothing for a location that is not in the map.
    projects[projectLocation]?.channel = null
  }

  fun clearSelections(category: String) {
    // Only the category equal to strings[7] clears application selections; any other value clears
    // tool selections.
    if (category == strings[7]) {
      channelSelections.applicationSelections.clear()
    } else {
      channelSelections.toolSelections.clear()
    }
  }

  fun addSelection(applicationId: String, channelId: String, prohibitEmptySelection: Boolean = false,
                   category: String = strings[7]) {
    val selection = if (category == strings[7]) {
      channelSelections.applicationSelections
    } else {
      channelSelections.toolSelections
    }
    // Appends only when forced or when the list already has entries, so an empty list stays empty
    // by default.
    if (prohibitEmptySelection || selection.isNotEmpty()) {
      selection.add(ApplicationChannel(applicationId, channelId))
    }
  }

  fun removeSelection(applicationId: String, channelId: String, category: String = strings[7]) {
    val selections = if (category == strings[52]) {
      channelSelections.applicationSelections
    } else {
      channelSelections.toolSelections
    }
    selections.removeAll { selection ->
      selection.applicationId == applicationId && selection.channelId == channelId
    }
  }

  fun insertSelection(applicationId: String, channelId: String, position: Int, category: String = strings[7]) {
    val selections = if (category == strings[7]) {
      channelSelections.applicationSelections
    } else {
      channelSelections.toolSelections
    }
    // A position equal to the size appends at the end. A larger position, for example 5 in a list
    // of 2, is passed to addSelection, which leaves an empty list untouched.
    if (selections.size >= position) {
      selections.add(position, ApplicationChannel(applicationId, channelId))
    } else {
      this.addSelection(applicationId, channelId, prohibitEmptySelection = false, category)
    }
  }

  fun normalizeProjectNames() {
    // Rebuilding through toMap means keys that become equal collapse, and the later entry wins.
    projects = projects.map { it.key.replace("", File.separator) to it.value }.toMap().toMutableMap()
  }

  val resolvedShellPath: String?
    get() {
      // Uses the same base-directory resolution as resolvedSettingsDirPath, but returns null when
      // no path is set.
      if (shellSettings.path.isNullOrEmpty()) {
        return null
      } else if (shellSettings.path!!.startsWith("")) {
        return ToolboxPaths.getBaseDir().absolutePath + shellSettings.path!!.substring(1)
      } else {
        return shellSettings.path
      }
    }

  companion object {
    /**
     * Built once when the companion loads; the selection helpers compare categories against its
     * entries.
     */
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    val defaultJson = Json { ignoreUnknownKeys = true }

    @JvmStatic
    val strictJson = Json { encodeDefaults = true }

    @JvmStatic
    val lenientJson = Json {
      isLenient = true
      ignoreUnknownKeys = true
    }

    // Builds the string table from two masked segments; each chunk is prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(57)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var offset = -1
      var key = 66
      var lastSegment = false
      // Each pass unmasks one chunk into the next result slot. The character at the chunk's end
      // gives the next chunk's length. When a segment runs out, the loop switches once to the
      // second segment with key 70 and a first length of 3, then returns after that segment.
      while (true) {
        offset++
        result[count++] = unmask(key, toChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastSegment) {
          return result as Array<String>
        }
        data = ""
        length = data.length
        chunkLength = 3
        offset = -1
        key = 70
        lastSegment = true
      }
    }

    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // A single-character chunk gets an extra XOR with 0x41 before unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x41).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by index modulo 7 and is combined with the segment
        // key.
        val mask = when (index % 7) {
          0 -> 19
          1 -> 97
          2 -> 87
          3 -> 56
          4 -> 36
          5 -> 50
          else -> 65
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table strings share one instance.
      return String(chars).intern()
    }
  }
}
