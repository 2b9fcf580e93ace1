/*
 * Builds telemetry events for tool install, update, switch, extension usage and performance, and
 * hands each one to a TelemetryManager with a group id and an event name. Event names and JSON
 * keys are read by index from a string table that the companion object fills when the class loads.
 * Construction creates the statistics directory and resolves two child paths inside it. It then
 * builds the manager and subscribes observers to the settings and storage change flows. The report
 * methods turn their arguments into JSON objects and delegate to the manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalItem
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.ToolboxSettings
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * The constructor parameters are not stored as fields; only the telemetry manager built in init
 * keeps them. The default statistics location reads the string table, which the companion object
 * fills when the class loads.
 */
class Dispatcher(deviceId: String,
                 settingsManager: SettingsManager,
                 progressManager: ErrorReporter2,
                 storageManager: ConfigProvider,
                 statisticsLocation: File = File(ToolboxPaths.binDirPath, _strings[8]))  {

  companion object {
    /**
     * Every key and event name below is an index into this 73-slot array, so moving an entry
     * changes the payloads that use that index.
     */
    private val _strings: Array<String> = _decodeStrings()

    /**
     * Only single-char arrays are altered: their one char is XORed with 98 before the
     * position-based decoding, and longer arrays pass through unchanged.
     */
    private fun toCharArray(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 98).toChar()
      }
      return chars
    }

    // Decodes the string table from two blocks; after the first entry of a block,
    // each entry is preceded by a char holding its length.
    private fun _decodeStrings(): Array<String> {
      var strings = ""
      // Index advances once per decoded entry across both blocks, and the unchecked cast at the
      // end treats every slot as filled.
      val out = arrayOfNulls<String>(73)
      var index = 0
      // The first block is decoded with key 19 and the second with key 1, set when the blocks
      // switch.
      var key = 19
      var limit = "".length
      var pos = -1
      var ln = 5
      var lastBlock = false
      while (true) {
        pos++
        val group = strings.substring(pos, pos + ln)
        out[index++] = _decodeString(key, toCharArray(group))
        pos += ln
        // While pos is inside the block, the char at pos gives the next entry's length, and the
        // pos++ at the loop top skips it. Example: ln 5 and pos -1 read chars 0..4, pos becomes 5,
        // strings[5] is the length, and the next read starts at 6.
        if (pos < limit) {
          ln = strings[pos].code
        } else if (lastBlock) {
          @Suppress("UNCHECKED_CAST")
          return out as Array<String>
        } else {
          // Switches to the second block by resetting the position, length and key, and marks it
          // as last so the next block end returns.
          strings = ""
          limit = "".length
          ln = 5
          pos = -1
          key = 1
          lastBlock = true
        }
      }
    }

    private fun _decodeString(key: Int, encoded: CharArray): String {
      for (i in encoded.indices) {
        // The salt cycles through seven values by position. For i = 9, 9 % 7 = 2 gives salt 27,
        // and with key 19 the XOR mask is 19 xor 27 = 8.
        val salt: Int = when (i % 7) {
          0 -> 81
          1 -> 51
          2 -> 27
          3 -> 70
          4 -> 16
          5 -> 124
          else -> 98
        }

        encoded[i] = (encoded[i].code xor (key xor salt)).toChar()
      }

      // Interning makes equal decoded strings share one canonical instance.
      return String(encoded).intern()
    }
  }

  /**
   * Assigned once in init; every reporting method below delegates to it.
   */
  private val telemetry: TelemetryManager

  /**
   * Read through to the manager's dataDir on each access.
   */
  val sessionId: String
    get() = telemetry.dataDir

  init {
    statisticsLocation.mkdirs()
    // Both paths are canonical children of the statistics directory and go to TelemetryManager in
    // this order.
    val firstPath = FileUtils2.resolveChild(statisticsLocation, _strings[72]).canonicalPath
    val secondPath = FileUtils2.resolveChild(statisticsLocation, _strings[29]).canonicalPath
    telemetry = TelemetryManager(deviceId, firstPath, secondPath, progressManager, settingsManager, storageManager)
    // Subscribed after telemetry is assigned, so an observer given this Dispatcher finds the
    // manager in place.
    settingsManager.changesFlow().subscribe(StatisticsSettingsObserver(this, settingsManager))
    storageManager.storageChanges().subscribe(StorageObserver(this))
  }

  fun flushPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
    this.telemetry.recordPerformanceSample(cpuOnly, onQuit)
  }

  fun sendCounters(counters: List<String>, states: List<String>) {
    telemetry.reportInitialState(counters, states)
  }

  /**
   * Flush always runs first; onShutdown follows only when send is true.
   */
  fun sendPending(send: Boolean) {
    telemetry.flush()
    if (send) {
      telemetry.onShutdown()
    }
  }

  fun reportStartupPerformance() {
    telemetry.recordEvent(ReportGroup.PERFORMANCE_GROUP.groupId, _strings[6])
  }

  /**
   * Shares the performance group with the startup report and differs only in the event name.
   */
  fun reportIdlePerformance() {
    telemetry.recordEvent(ReportGroup.PERFORMANCE_GROUP.groupId, _strings[1])
  }

  fun reportToolAction(tool: String, fromBuild: String, toBuild: String) {
    telemetry.recordEvent(
      ReportGroup.TOOL_ACTION_GROUP.groupId,
      _strings[23], JsonUtils.jsonObjectOf(
        _strings[67] to tool,
        _strings[17] to fromBuild,
        _strings[42] to toBuild
      )
    )
  }

  /**
   * Flags are encoded as _strings[15] for true and _strings[61] for false. Result and patch are
   * added only when non-null, so with both null the payload has seven keys.
   */
  fun reportUpdateAttempt(stage: String,
                          id: String,
                          tool: String,
                          fromBuild: String,
                          toBuild: String,
                          result: String? = null,
                          isUpdateAll: Boolean = false,
                          isAutoUpdate: Boolean = false,
                          patch: String? = null) {
    val updateData = buildJsonObject {
      put(_strings[26], id)
      put(_strings[67], tool)
      put(_strings[71], stage)
      put(_strings[17], fromBuild)
      put(_strings[42], toBuild)
      put(_strings[16], if (isUpdateAll) _strings[15] else _strings[61])
      put(_strings[34], if (isAutoUpdate) _strings[15] else _strings[61])
      if (result != null) {
        put(_strings[31], JsonUtils.JsonString(result))
      }
      if (patch != null) {
        put(_strings[55], JsonUtils.JsonString(patch))
      }
    }
    telemetry.recordEvent(ReportGroup.TOOL_ACTION_GROUP.groupId, _strings[45], updateData)
  }

  /**
   * Uses different keys from reportUpdateAttempt for the old and new builds and the update-all
   * flag, and stores the result under _strings[5] instead of _strings[31].
   */
  fun reportUpdateResult(stage: String,
                         id: String,
                         tool: String,
                         oldBuild: String,
                         newBuild: String,
                         isUpdateAll: Boolean,
                         result: String? = null) {
    val resultData = buildJsonObject {
      put(_strings[26], id)
      put(_strings[67], tool)
      put(_strings[71], stage)
      put(_strings[43], oldBuild)
      put(_strings[10], newBuild)
      put(_strings[44], if (isUpdateAll) _strings[15] else _strings[61])
      if (result != null) {
        put(_strings[5], JsonUtils.JsonString(result))
      }
    }
    telemetry.recordEvent(ReportGroup.TOOL_ACTION_GROUP.groupId, _strings[39], resultData)
  }

  /**
   * Tool and from-build are fixed table strings; only id, stage, build, the auto flag and the
   * optional result come from the caller.
   */
  fun reportInstallStart(stage: String,
                         id: String,
                         build: String,
                         result: String? = null,
                         isAutoUpdate: Boolean = false) {
    val startData = buildJsonObject {
      put(_strings[26], id)
      put(_strings[67], _strings[20])
      put(_strings[71], stage)
      put(_strings[30], if (isAutoUpdate) _strings[15] else _strings[61])
      put(_strings[17], _strings[35])
      put(_strings[42], build)
      if (result != null) {
        put(_strings[5], JsonUtils.JsonString(result))
      }
    }
    telemetry.recordEvent(ReportGroup.TOOL_ACTION_GROUP.groupId, _strings[9], startData)
  }

  /**
   * Same keys as reportUpdateAttempt without the two flags or the patch, with the result under
   * _strings[5].
   */
  fun reportUpdateFailed(stage: String,
                         id: String,
                         tool: String,
                         fromBuild: String,
                         toBuild: String,
                         result: String? = null) {
    val failData = buildJsonObject {
      put(_strings[26], id)
      put(_strings[67], tool)
      put(_strings[71], stage)
      put(_strings[17], fromBuild)
      put(_strings[42], toBuild)
      if (result != null) {
        put(_strings[5], JsonUtils.JsonString(result))
      }
    }
    telemetry.recordEvent(ReportGroup.TOOL_ACTION_GROUP.groupId, _strings[62], failData)
  }

  fun reportInstallResult(stage: String,
                          id: String,
                          tool: String,
                          build: String,
                          result: String? = null) {
    // The build goes under _strings[11], the key also used by reportManualInstall, not the
    // to-build key.
    val installData = buildJsonObject {
      put(_strings[26], id)
      put(_strings[67], tool)
      put(_strings[71], stage)
      put(_strings[11], build)
      if (result != null) {
        put(_strings[5], JsonUtils.JsonString(result))
      }
    }
    telemetry.recordEvent(ReportGroup.TOOL_ACTION_GROUP.groupId, _strings[2], installData)
  }

  /**
   * The installed flag maps to the pair _strings[3] and _strings[0], not the _strings[15] and
   * _strings[61] pair the other flags use.
   */
  fun reportManualInstall(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
    telemetry.recordEvent(
      ReportGroup.TOOL_ACTION_GROUP.groupId,
      _strings[27], JsonUtils.jsonObjectOf(
        _strings[67] to tool,
        _strings[11] to build,
        _strings[63] to result,
        _strings[53] to if (manuallyInstalled) _strings[3] else _strings[0]
      )
    )
  }

  /**
   * Uses its own keys for tool and builds, not the _strings[67], [17] and [42] keys of
   * reportToolAction.
   */
  fun reportToolSwitch(tool: String, fromBuild: String, toBuild: String, result: String) {
    telemetry.recordEvent(
      ReportGroup.TOOL_ACTION_GROUP.groupId,
      _strings[51], JsonUtils.jsonObjectOf(
        _strings[7] to tool,
        _strings[63] to result,
        _strings[66] to fromBuild,
        _strings[24] to toBuild
      )
    )
  }

  /**
   * The caller's id becomes the event name in the extension usage group. Action and protocol are
   * included only when non-null.
   */
  fun reportExtensionUsage(host: String, id: String, protocol: String?, action: String?, isSuccessful: Boolean) {
    val usageData = buildJsonObject {
      put(_strings[22], host)
      put(_strings[28], if (isSuccessful) _strings[15] else _strings[61])
      if (action != null) {
        put(_strings[12], JsonUtils.JsonString(action))
      }
      if (protocol != null) {
        put(_strings[38], JsonUtils.JsonString(protocol))
      }
    }
    telemetry.recordEvent(ReportGroup.EXTENSION_USAGE_GROUP.groupId, id, usageData)
  }

  fun reportLocalEntries(localEntries: List<LocalItem>) {
    telemetry.reportLocalEntries(localEntries)
  }

  fun reportProjectEntries(projectEntries: List<ProjectEntry>) {
    telemetry.reportProjectEntries(projectEntries)
  }

  /**
   * The caller supplies the group and name directly, with no ReportGroup lookup.
   */
  fun sendEvent(group: String, name: String, data: JsonObject) {
    telemetry.recordEvent(group, name, data)
  }

  fun sendSettingsChange(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
    telemetry.reportSettingsChanges(newSettings, oldSettings)
  }
}
