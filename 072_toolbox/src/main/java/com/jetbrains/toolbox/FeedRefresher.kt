/*
 * Creates a StatisticsReporter over files in a usage folder and forwards every reporting call to
 * it. Most report methods build a dimensions object from key/value pairs taken from the string
 * table, add optional entries only when they are non-null, and pass it to reportValue with a group
 * id from ActionGroup. The constructor also registers a listener on the settings manager, so each
 * state change pushes manager.dumpCommonStates() to the reporter. The companion's init fills the
 * string table when the class loads, before any instance method can read it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import kotlin.jvm.a.vr

/**
 * The constructor parameter tracker is a TaskTracker that is handed to the reporter, while the
 * property of the same name holds the StatisticsReporter itself.
 */
class FeedRefresher(cipherKey: String, manager: SettingsManager, tracker: TaskTracker, usageFolder: File = File(AppDirs.cacheDirPath, strings[8])) {
  private val tracker: StatisticsReporter

  init {
    // The folder is created first so that the pending file and output folder given to the reporter
    // resolve inside it.
    usageFolder.mkdirs()
    val pendingFile = FileUtils.resolveFile(usageFolder, strings[65]).canonicalPath
    val outputFolder = FileUtils.resolveFile(usageFolder, strings[37]).canonicalPath
    this.tracker = StatisticsReporter(cipherKey, pendingFile, outputFolder, tracker, manager)
    // Inside init, the name tracker means the constructor parameter, so the listener reaches the
    // reporter property through this captured reference.
    val feedRefresher = this
    manager.observeStateChanges().register(object : vr<Unit> {
      override fun invoke(t: Unit) {
        feedRefresher.tracker.reportCommonStates(manager.dumpCommonStates())
      }
    })
  }

  /**
   * Both flags default to false, so a call with no arguments reports both as disallowed.
   */
  fun setFlags(telemetryAllowed: Boolean = false, errorReportingAllowed: Boolean = false) = tracker.reportPerformance(telemetryAllowed, errorReportingAllowed)

  fun setSelections(selection: List<String>, extensionUsage: List<String>) = tracker.reportLogFiles(selection, extensionUsage)

  /**
   * The pending log is always discarded, and the upload resumes only when uploadPending is true.
   */
  fun reset(uploadPending: Boolean) {
    tracker.discardPendingLog()
    if (uploadPending) {
      tracker.resumeUpload()
    }
  }

  /**
   * The session id is the reporter's cachePath.
   */
  fun getSessionId(): String = tracker.cachePath

  fun reportPerformanceStart() = tracker.reportValue(ActionGroup.PERFORMANCE_GROUP.groupId, strings[5])

  fun reportPerformanceStop() = tracker.reportValue(ActionGroup.PERFORMANCE_GROUP.groupId, strings[31])

  fun reportToolAction(accountId: String, phase: String, toolId: String) =
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[60],
        objectOf(strings[6] to accountId, strings[38] to phase, strings[28] to toolId))

  /**
   * Each Boolean is stored as one of two table strings, strings[57] for true and strings[33] for
   * false, and the other methods use the same pair.
   */
  fun reportExtendedAction(accountId: String, action: String, cloudId: String, phase: String, toolId: String, ideBuild: String? = null,
      incremental: Boolean = false, integrated: Boolean = false, originSource: String? = null) {
    val attributes = arrayOf(strings[41] to action,
        strings[6] to cloudId,
        strings[71] to accountId,
        strings[38] to phase,
        strings[28] to toolId,
        strings[68] to (if (incremental) strings[57] else strings[33]),
        strings[66] to (if (integrated) strings[57] else strings[33]))
    val dimensions = objectOf(*attributes)
    // Optional values are appended after objectOf and only when non-null, so a missing value
    // leaves no key at all.
    if (ideBuild != null) dimensions.a(strings[51], toElement(ideBuild))
    if (originSource != null) dimensions.a(strings[23], toElement(originSource))
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[26], dimensions)
  }

  fun reportActionWithFlag(accountId: String, action: String, cloudId: String, phase: String, toolId: String, success: Boolean, ideBuild: String? = null) {
    // Phase and tool id go under strings[34] and strings[7] here, not under the strings[38] and
    // strings[28] keys used by the other tool actions.
    val dimensions = objectOf(strings[41] to action,
        strings[6] to cloudId,
        strings[71] to accountId,
        strings[34] to phase,
        strings[7] to toolId,
        strings[11] to (if (success) strings[57] else strings[33]))
    if (ideBuild != null) dimensions.a(strings[51], toElement(ideBuild))
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[47], dimensions)
  }

  fun reportSimpleAction(accountId: String, action: String, toolId: String, ideBuild: String? = null, connected: Boolean = false) {
    // The cloud and phase entries are fixed table strings rather than arguments, and connected is
    // encoded with the 57/33 pair.
    val attributes = arrayOf(strings[41] to action,
        strings[6] to strings[59],
        strings[71] to accountId,
        strings[1] to (if (connected) strings[57] else strings[33]),
        strings[38] to strings[44],
        strings[28] to toolId)
    val dimensions = objectOf(*attributes)
    if (ideBuild != null) dimensions.a(strings[51], toElement(ideBuild))
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[50], dimensions)
  }

  fun reportDetailedAction(accountId: String, action: String, cloudId: String, phase: String, toolId: String, ideBuild: String? = null) {
    val dimensions = objectOf(strings[41] to action,
        strings[6] to cloudId,
        strings[71] to accountId,
        strings[38] to phase,
        strings[28] to toolId)
    if (ideBuild != null) dimensions.a(strings[51], toElement(ideBuild))
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[22], dimensions)
  }

  fun reportErrorAction(accountId: String, action: String, cloudId: String, failureType: String, ideBuild: String? = null) {
    val dimensions = objectOf(strings[41] to action,
        strings[6] to cloudId,
        strings[71] to accountId,
        strings[69] to failureType)
    // Here the build is stored under strings[30] instead of the strings[51] key used by the other
    // methods.
    if (ideBuild != null) dimensions.a(strings[30], toElement(ideBuild))
    tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[52], dimensions)
  }

  /**
   * This event uses its own set of keys (16, 63, 17, 48) for the same kind of arguments.
   */
  fun reportKeyedAction(accountId: String, action: String, cloudId: String, toolId: String) =
      tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[12], objectOf(strings[16] to accountId,
          strings[63] to toolId,
          strings[17] to action,
          strings[48] to cloudId))

  fun reportBooleanAction(accountId: String, action: String, cloudId: String, enabled: Boolean) =
      tracker.reportValue(ActionGroup.TOOL_ACTION_GROUP.groupId, strings[25],
          objectOf(strings[6] to accountId,
              strings[69] to action,
              strings[63] to cloudId,
              strings[45] to (if (enabled) strings[57] else strings[33])))

  /**
   * The event key is usageCategory itself, and the installed state uses the
   * strings[24]/strings[70] pair instead of the 57/33 pair.
   */
  fun reportExtensionUsage(extensionId: String, usageCategory: String, usageType: String?, providerId: String?, isInstalled: Boolean) {
    val dimensions = objectOf(strings[40] to extensionId,
        strings[39] to (if (isInstalled) strings[24] else strings[70]))
    if (providerId != null) dimensions.a(strings[67], toElement(providerId))
    if (usageType != null) dimensions.a(strings[10], toElement(usageType))
    tracker.reportValue(ActionGroup.EXTENSION_USAGE_GROUP.groupId, usageCategory, dimensions)
  }

  fun sendEvents(events: List<ExtensionItem>) = tracker.reportProjects(events)

  fun sendMetrics(metrics: List<ProjectEntry>) = tracker.reportCommonStates(metrics)

  /**
   * The payload is passed through unchanged, so the caller chooses the group, key and dimensions.
   */
  fun sendRequest(actionGroup: String, actionKey: String, payload: fR) = tracker.reportValue(actionGroup, actionKey, payload)

  /**
   * Both settings snapshots go to the reporter, which computes what changed.
   */
  fun bind(previousSettings: Settings, newSettings: Settings) = tracker.reportSettingsChanges(previousSettings, newSettings)

  companion object {
    private val strings: Array<String>

    // String table, decoded chunk by chunk when the class is loaded
    init {
      // There are 72 slots, one for each index from 0 to 71 used above.
      val decoded = arrayOfNulls<String>(72)
      var count = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = 7
      var offset = -1
      var key = 93
      var secondPart = false
      // Each pass decodes one chunk, and the character just past it gives the next chunk's length.
      // When the data runs out, the loop switches once to a second data set with key 42 and a
      // chunk length of 5, then stops after that set.
      while (true) {
        offset++
        decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].toInt()
          continue
        }
        if (secondPart) break
        data = ""
        dataLength = "".length
        chunkLength = 5
        offset = -1
        key = 42
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    // A one-character input has its only character XORed with 0x52 before it is decoded.
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x52).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position, and each character is XORed with key
        // xor mask.
        val mask = when (index % 7) {
          0 -> 113
          1 -> 40
          2 -> 85
          3 -> 117
          4 -> 13
          5 -> 117
          else -> 82
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
