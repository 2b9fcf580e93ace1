/*
 * Wraps a MetricsReporter so callers can record usage and tool-lifecycle events as a group, an
 * event name and a JSON payload, without building keys themselves. The constructor creates the
 * storage directory, builds the reporter from two paths under it, and forwards every later
 * settings emission to the reporter. Event names and payload keys are read by index from a string
 * table that the companion fills once, when the class first loads. Most methods are one-line
 * forwards; the stage reporters build a JSON object, add optional fields only when non-null, and
 * map each Boolean flag to one of two table entries.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.jetbrains.toolbox.LocalItem
import com.jetbrains.toolbox.serialization.Project
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File

/**
 * The default statisticsLocation reads strings[41], so it depends on the companion initializer
 * having filled the table first.
 */
class StatisticsReporter(
  deviceId: String,
  settingsManager: SettingsStore2,
  progressManager: ProgressTaskManager,
  statisticsLocation: File = File(ToolboxPaths.instance.getRoamingDirPath(), strings[41])
) {
  companion object {
    /**
     * Holds 72 slots, and each decoded chunk is written to the next index in order, so an index
     * used elsewhere in the class points to a fixed position in this table.
     */
    private val strings = arrayOfNulls<kotlin.String>(72)

    init {
      /**
       * Decryption logic
       */
      var index: kotlin.Int = 0
      var base: kotlin.Int = 16
      var i: kotlin.Int = -1
      var c: kotlin.Char = '\b'
      var s_ref: kotlin.String = ""
      var length: kotlin.Int = s_ref.length
      var secondBlock = false
      // Walks s_ref as length-prefixed chunks: c gives the current chunk length and the character
      // after each chunk gives the next length. When the first block runs out, the loop switches
      // once to a second block with key 16 becoming 27, then stops.
      while(true) {
        i++
        val nextC = s_ref.substring(i, i + c.code)
        val decoded: kotlin.String = decryptString(
          base,
          nextC.toXorChars()
        )
        strings[index++] = decoded
        // Moves i to the length character; the i++ at the top of the loop then skips past it to
        // the next chunk's first character.
        i += c.code
        if(i < length) {
          // the next char holds the length of the following chunk
          c = s_ref[i]
          continue
        }
        // The flag allows exactly one switch of blocks, so the loop cannot restart the second
        // block forever.
        if(secondBlock) {
          break
        }
        s_ref = ""
        length = s_ref.length
        c = '\u0010'
        i = -1
        base = 27
        secondBlock = true
      }
    }

    @kotlin.jvm.JvmStatic
    private fun String.toXorChars(): CharArray {
      val cs = this.toCharArray()
      if(cs.size < 2) {
        cs[0] = (cs[0].code xor 0x11).toChar()
      }
      return cs
    }

    @kotlin.jvm.JvmStatic
    private fun decryptString(
      i: kotlin.Int,
      cs: CharArray
    ): kotlin.String {
      // Each character is XORed with the block key combined with a mask that repeats every 7
      // positions; for example, at index 8 with key 16, 8 % 7 = 1 selects 82, and 16 xor 82 = 66.
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 81
          1 -> 82
          2 -> 118
          3 -> 23
          4 -> 51
          5 -> 126
          else -> 17
        }
        cs[index] = (cs[index].code xor (i xor mask)).toChar()
      }
      // Interning makes equal decoded values share one String instance.
      return kotlin.String(cs).intern()
    }
  }

  /**
   * Every public method below delegates to this reporter.
   */
  private val statisticsSender: MetricsReporter

  init {
    statisticsLocation.mkdirs()
    val eventFilePath = FileUtils.resolveChild(statisticsLocation, strings[19].toString()).canonicalPath
    val tempDirPath = FileUtils.resolveChild(statisticsLocation, strings[50].toString()).canonicalPath
    statisticsSender = MetricsReporter(deviceId, eventFilePath, tempDirPath, progressManager, settingsManager)
    // The subscription is registered only after statisticsSender is assigned, so the callback
    // never sees it uninitialized; each emission passes the store together with the new settings.
    settingsManager.settingsFlow.subscribe { settings ->
      statisticsSender.onSettingsChanged(settingsManager, settings)
    }
  }

  fun reportLocalEntries(localEntries: List<LocalItem>) {
    statisticsSender.reportLocalEntries(localEntries)
  }

  fun reportProjectEntries(projectEntries: List<Project>) {
    statisticsSender.reportProjectEntries(projectEntries)
  }

  fun sendEvent(group: String, event: String, data: JsonObject) {
    statisticsSender.reportEvent(group, event, data)
  }

  fun reportSettingsChange(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
    statisticsSender.reportSettingsChanges(newSettings, oldSettings)
  }

  fun flushPerformance(cpuOnly: Boolean = false, onQuit: Boolean = false) {
    statisticsSender.logResourceUsage(cpuOnly, onQuit)
  }

  fun reportCountersAndStates(counters: List<String>, states: List<String>) {
    statisticsSender.registerCounters(counters, states)
  }

  /**
   * The event file is always flushed, but sending happens only when send is true, so a session can
   * close without uploading.
   */
  fun finishSession(send: Boolean) {
    statisticsSender.flushEventFile()
    if (send) {
      statisticsSender.flush()
    }
  }

  /**
   * The returned session id is the reporter's events path.
   */
  fun getSessionId(): String {
    return statisticsSender.getEventsPath()
  }

  fun reportPerformanceStart() {
    statisticsSender.reportEvent(MetricGroups.PERFORMANCE_GROUP.groupId, strings[70].toString())
  }

  fun reportPerformanceEnd() {
    statisticsSender.reportEvent(MetricGroups.PERFORMANCE_GROUP.groupId, strings[57].toString())
  }

  fun reportToolTransition(tool: String, fromBuild: String, toBuild: String) {
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[22].toString(), JsonHelper.fromPairs(
      strings[52].toString() to tool,
      strings[63].toString() to fromBuild,
      strings[56].toString() to toBuild
    ))
  }

  /**
   * The two Boolean flags are recorded as strings[11] when true and strings[65] when false, not as
   * JSON booleans; result and patch are left out entirely when null.
   */
  fun reportToolInstallStage(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null,
    isUpdateAll: Boolean = false,
    isAutoUpdate: Boolean = false,
    patch: String? = null
  ) {
    val eventData = buildJsonObject {
      put(strings[45].toString(), id)
      put(strings[52].toString(), tool)
      put(strings[69].toString(), stage)
      put(strings[63].toString(), fromBuild)
      put(strings[56].toString(), toBuild)
      put(strings[13].toString(), if (isUpdateAll) strings[11].toString() else strings[65].toString())
      put(strings[15].toString(), if (isAutoUpdate) strings[11].toString() else strings[65].toString())
      if (result != null) {
        put(strings[5].toString(), JsonHelper.toJsonElement(result))
      }
      if (patch != null) {
        put(strings[37].toString(), JsonHelper.toJsonElement(patch))
      }
    }
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[61].toString(), eventData)
  }

  /**
   * Unlike the install stage, this uses its own keys for the old and new build, the update-all
   * flag and the result, and writes the flag as strings[54] or strings[66].
   */
  fun reportToolUpdateStage(
    stage: String,
    id: String,
    tool: String,
    oldBuild: String,
    newBuild: String,
    isUpdateAll: Boolean,
    result: String? = null
  ) {
    val eventData = buildJsonObject {
      put(strings[45].toString(), id)
      put(strings[52].toString(), tool)
      put(strings[69].toString(), stage)
      put(strings[27].toString(), oldBuild)
      put(strings[64].toString(), newBuild)
      put(strings[35].toString(), if (isUpdateAll) strings[54].toString() else strings[66].toString())
      if (result != null) {
        put(strings[28].toString(), JsonHelper.toJsonElement(result))
      }
    }
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[55].toString(), eventData)
  }

  /**
   * The tool and from-build fields are fixed table entries rather than arguments, so only the
   * target build varies per call.
   */
  fun reportBuildStage(
    stage: String,
    id: String,
    build: String,
    result: String? = null,
    isAutoUpdate: Boolean = false
  ) {
    val eventData = buildJsonObject {
      put(strings[45].toString(), id)
      put(strings[52].toString(), strings[17].toString())
      put(strings[69].toString(), stage)
      put(strings[3].toString(), if (isAutoUpdate) strings[11].toString() else strings[65].toString())
      put(strings[63].toString(), strings[32].toString())
      put(strings[56].toString(), build)
      if (result != null) {
        put(strings[5].toString(), JsonHelper.toJsonElement(result))
      }
    }
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[1].toString(), eventData)
  }

  /**
   * Same keys as the install stage, but without the flag fields and under a different event name.
   */
  fun reportToolStage(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null
  ) {
    val eventData = buildJsonObject {
      put(strings[45].toString(), id)
      put(strings[52].toString(), tool)
      put(strings[69].toString(), stage)
      put(strings[63].toString(), fromBuild)
      put(strings[56].toString(), toBuild)
      if (result != null) {
        put(strings[5].toString(), JsonHelper.toJsonElement(result))
      }
    }
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[44].toString(), eventData)
  }

  /**
   * Records a single build under strings[53] instead of a from/to pair.
   */
  fun reportToolBuildStage(
    stage: String,
    id: String,
    tool: String,
    build: String,
    result: String? = null
  ) {
    val eventData = buildJsonObject {
      put(strings[45].toString(), id)
      put(strings[52].toString(), tool)
      put(strings[69].toString(), stage)
      put(strings[53].toString(), build)
      if (result != null) {
        put(strings[5].toString(), JsonHelper.toJsonElement(result))
      }
    }
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[51].toString(), eventData)
  }

  /**
   * Takes every field as required and sends them through JsonHelper.fromPairs; the manual-install
   * flag uses the same true/false entries as the stage reporters.
   */
  fun reportToolInstall(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[23].toString(), JsonHelper.fromPairs(
      strings[52].toString() to tool,
      strings[53].toString() to build,
      strings[43].toString() to result,
      strings[24].toString() to (if (manuallyInstalled) strings[11].toString() else strings[65].toString())
    ))
  }

  /**
   * Uses different keys for the tool and the two builds than reportToolTransition, even though
   * both send to the tool action group.
   */
  fun reportToolUpdateResult(tool: String, fromBuild: String, toBuild: String, result: String) {
    statisticsSender.reportEvent(MetricGroups.TOOL_ACTION_GROUP.groupId, strings[67].toString(), JsonHelper.fromPairs(
      strings[60].toString() to tool,
      strings[43].toString() to result,
      strings[30].toString() to fromBuild,
      strings[21].toString() to toBuild
    ))
  }

  /**
   * The caller's method becomes the event name in the extension usage group; action and protocol
   * are added only when non-null, and success is written as strings[11] or strings[65].
   */
  fun reportExtensionUsage(host: String, method: String, protocol: String?, action: String?, isSuccessful: Boolean) {
    val eventData = buildJsonObject {
      put(strings[62].toString(), host)
      put(strings[71].toString(), if (isSuccessful) strings[11].toString() else strings[65].toString())
      if (action != null) {
        put(strings[48].toString(), JsonHelper.toJsonElement(action))
      }
      if (protocol != null) {
        put(strings[7].toString(), JsonHelper.toJsonElement(protocol))
      }
    }
    statisticsSender.reportEvent(MetricGroups.EXTENSION_USAGE_GROUP.groupId, method, eventData)
  }
}
