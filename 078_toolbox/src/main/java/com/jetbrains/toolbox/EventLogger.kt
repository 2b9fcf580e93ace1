/*
 * Builds telemetry events and hands each one to a TelemetryService that init creates from the
 * session id, two canonical file paths under cachePath, the progress factory and the context. The
 * report methods build a payload object from key/value pairs whose keys, event names and fixed
 * values all come from a masked string table. Entries for nullable arguments are added only when
 * the argument is non-null. Booleans are sent as one of two table strings. Init also registers a
 * StateChangeHandler, which is given this logger, on the context's state flow.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * Event logger service.
 */
class EventLogger(sessionId: String,
                  context: UpdateContext,
                  progressFactory: ProgressFactory,
                  cachePath: File = File(AppPaths.getConfigDirAbsolutePath(), STRINGS[50])) {

  /**
   * Assigned once in init, and every public method forwards to it.
   */
  private val reporter: TelemetryService

  init {
    // Runs before the files are resolved so their parent directory exists; an already existing
    // directory is fine because the result is ignored.
    cachePath.mkdirs()
    val pendingFile = FileCopier.resolveFile(cachePath, STRINGS[5]).canonicalPath
    val offerFile = FileCopier.resolveFile(cachePath, STRINGS[31]).canonicalPath
    reporter = TelemetryService(sessionId, pendingFile, offerFile, progressFactory, context)

    // set up listener for updates
    val changeHandler = StateChangeHandler(this, context)
    // The handler gets this logger before construction finishes, but reporter is already assigned
    // above, so calls back into the logger find it set.
    context.getStateFlow().addListener(changeHandler);
  }

  fun getSessionId(): String {
    return reporter.getCachePath()
  }

  fun setOptions(reportCacheCleared: Boolean = false, reportCacheUsage: Boolean = false) {
    reporter.reportPerformance(reportCacheCleared, reportCacheUsage)
  }

  fun setArguments(envVars: List<String>, shortKeys: List<String>) {
    reporter.importPaths(envVars, shortKeys)
  }

  /**
   * Clears pending events and, if requested, starts reporting.
   */
  fun beginSession(autoStart: Boolean) {
    // Pending events are cleared whatever autoStart is, so a session that is not auto-started
    // still begins with nothing pending.
    reporter.clearPending()
    if (autoStart) {
      reporter.startReporting()
    }
  }

  fun reportPerformanceStart() {
    reporter.sendEvent(ActionGroup.PERFORMANCE_GROUP.getId(), STRINGS[32])
  }

  fun reportPerformanceStop() {
    reporter.sendEvent(ActionGroup.PERFORMANCE_GROUP.getId(), STRINGS[62])
  }

  fun reportToolAction(
    alias: String,
    buildNumber: String,
    identifier: String,
  ) {
    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[23], ItemUtils.objectOf(
      STRINGS[37] to alias,
      STRINGS[9] to buildNumber,
      STRINGS[28] to identifier
    ))
  }

  fun reportToolActionDetailed(
    buildNumber: String,
    alias: String,
    identifier: String,
    projectName: String,
    envVars: String,
    errors: String? = null,
    verbose: Boolean = false,
    safeMode: Boolean = false,
    errorMessage: String? = null
  ) {
    // These seven entries are always present; verbose and safeMode are each sent as STRINGS[64]
    // when true and STRINGS[43] when false.
    val payload: fR = ItemUtils.objectOf(
      STRINGS[18] to alias,
      STRINGS[26] to identifier,
      STRINGS[20] to buildNumber,
      STRINGS[16] to projectName,
      STRINGS[67] to envVars,
      STRINGS[68] to if (verbose) STRINGS[64] else STRINGS[43],
      STRINGS[25] to if (safeMode) STRINGS[64] else STRINGS[43]
    )

    // errors is stored under key 10 and errorMessage under key 39, so passing both adds two
    // separate entries.
    if (errors != null) {
      payload.a(STRINGS[10], ItemUtils.toNode(errors))
    }
    
    if (errorMessage != null) {
      payload.a(STRINGS[39], ItemUtils.toNode(errorMessage))
    }

    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[65], payload);
  }

  fun reportToolActionOutput(
    toolType: String,
    label: String,
    uniqueId: String,
    message: String,
    description: String,
    showIndicator: Boolean,
    errorMessage: String? = null,
  ) {
    // showIndicator uses its own pair of values, STRINGS[27] for true and STRINGS[14] for false,
    // not the 64/43 pair used elsewhere.
    val payload: fR = ItemUtils.objectOf(
      STRINGS[18] to label,
      STRINGS[26] to uniqueId,
      STRINGS[20] to toolType,
      STRINGS[4] to message,
      STRINGS[63] to description,
      STRINGS[12] to if (showIndicator) STRINGS[27] else STRINGS[14]
    )

    if (errorMessage != null) {
      payload.a(STRINGS[19], ItemUtils.toNode(errorMessage))
    }

    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[55], payload);
  }

  fun reportToolActionFlag(
    toolType: String,
    label: String,
    envVars: String,
    errorMessage: String? = null,
    verbose: Boolean = false,
  ) {
    // The identifier and project entries hold fixed table values (51 and 71), not arguments, so
    // every flag event carries the same values there.
    val payload: fR = ItemUtils.objectOf(
      STRINGS[18] to label,
      STRINGS[26] to STRINGS[51],
      STRINGS[20] to toolType,
      STRINGS[44] to if (verbose) STRINGS[64] else STRINGS[43],
      STRINGS[16] to STRINGS[71],
      STRINGS[67] to envVars
    )

    if (errorMessage != null) {
      payload.a(STRINGS[10], ItemUtils.toNode(errorMessage))
    }

    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[57], payload)
  }

  fun reportToolActionInfo(
    toolType: String,
    label: String,
    uniqueId: String,
    version: String,
    envVars: String,
    errorMessage: String? = null,
  ) {
    val payload: fR = ItemUtils.objectOf(
      STRINGS[18] to label,
      STRINGS[26] to uniqueId,
      STRINGS[20] to toolType,
      STRINGS[16] to version,
      STRINGS[67] to envVars
    )

    if (errorMessage != null) {
      payload.a(STRINGS[10], ItemUtils.toNode(errorMessage))
    }

    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[21], payload)
  }

  fun reportToolActionLabel(
    toolType: String,
    label: String,
    uniqueId: String,
    menuLabel: String,
    errorMessage: String? = null,
  ) {
    val payload: fR = ItemUtils.objectOf(
      STRINGS[18] to label,
      STRINGS[26] to uniqueId,
      STRINGS[20] to toolType,
      STRINGS[42] to menuLabel
    )

    if (errorMessage != null) {
      payload.a(STRINGS[10], ItemUtils.toNode(errorMessage))
    }

    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[69], payload);
  }

  fun reportToolActionToggle(
    message: String,
    label: String,
    icon: String,
    enabled: Boolean,
  ) {
    // The payload is built inline because this event has no optional entries.
    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[11], ItemUtils.objectOf(
      STRINGS[26] to message,
      STRINGS[42] to label,
      STRINGS[2] to icon,
      STRINGS[41] to if (enabled) STRINGS[64] else STRINGS[43],
    ))
  }

  fun reportToolActionTarget(
    domain: String,
    projectName: String,
    uniqueId: String,
    channelId: String,
  ) {
    // uniqueId is stored under key 67, which other methods use for envVars, and channelId is
    // stored under key 2.
    reporter.sendEvent(ActionGroup.TOOL_ACTION_GROUP.getId(), STRINGS[40], ItemUtils.objectOf(
      STRINGS[26] to domain,
      STRINGS[2] to channelId,
      STRINGS[16] to projectName,
      STRINGS[67] to uniqueId
    ))
  }

  /**
   * Reports extension usage; the plugin id is used as the event name.
   */
  fun reportExtensionUsage(
    category: String,
    pluginId: String,
    name: String?,
    version: String?,
    compatible: Boolean,
  ) {
    val payload: fR = ItemUtils.objectOf(
      STRINGS[34] to category,
      STRINGS[38] to if (compatible) STRINGS[64] else STRINGS[43]
    )

    if (version != null) {
      payload.a(STRINGS[29], ItemUtils.toNode(version))
    }

    if (name != null) {
      payload.a(STRINGS[35], ItemUtils.toNode(name))
    }

    // pluginId is the event name here, so each plugin produces its own event name within the
    // extension usage group.
    reporter.sendEvent(ActionGroup.EXTENSION_USAGE_GROUP.getId(), pluginId, payload);
  }

  fun reportActionRecords(entries: List<ToolboxItemState>) {
    reporter.reportFileSnapshots(entries)
  }

  fun reportActionDetails(entry: List<ProjectEntry>) {
    reporter.reportStateSnapshots(entry)
  }

  /**
   * Sends the caller's channel, action and payload unchanged, without using the string table.
   */
  fun reportEvent(channel: String, action: String, details: fR) {
    reporter.sendEvent(channel, action, details)
  }

  fun reportToolPair(oldAction: Settings, newAction: Settings) {
    reporter.reportSettingsChanges(oldAction, newAction)
  }

  companion object {
    // Event groups, names and keys, stored masked
    private val STRINGS: Array<String> = decodeStrings()

    /* Gives access to the reporter from outside the class. */
    fun getReporter(logger: EventLogger): TelemetryService {
      // Gives code outside the class access to the private reporter of any logger instance.
      return logger.reporter
    }

    private fun decodeStrings(): Array<String> {
      // The two calls append in order, so the second call's strings take the indices after the
      // first call's; indices up to 71 are read above.
      val strings = ArrayList<String>(72)
      decodeSegments("", 50, 101, strings)
      decodeSegments("", 5, 97, strings)
      return strings.toTypedArray()
    }

    // Each segment after the first is preceded by a char holding its length
    private fun decodeSegments(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      // The first segment's length is the given firstLength, and each later segment's length is
      // the code of the char before it. For example, with firstLength 3 and six chars of data, the
      // first segment is chars 0 to 2 and char 3 holds 2. The second segment is then chars 4 to 5,
      // index reaches 6 and the loop returns.
      var index = 0
      var length = firstLength
      while (true) {
        out.add(decode(key, unmask(data.substring(index, index + length))))
        index += length
        if (index >= data.length) return
        length = data[index].code
        index++
      }
    }

    private fun unmask(segment: String): CharArray {
      val chars = segment.toCharArray()
      // The extra XOR with 0x18 is applied only to a one-char segment; longer segments are passed
      // on unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x18).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, so position 8 uses the same mask as position 1
        // (49). That char is XORed with key xor 49, and applying the same XOR again would give
        // back the original char.
        val mask = when (i % 7) {
          0 -> 44
          1 -> 49
          2 -> 118
          3 -> 37
          4 -> 27
          5 -> 1
          else -> 24
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
