/*
 * Builds one DiagnosticsReporter per session and forwards events, path lists, settings changes and
 * state lists to it. Field names, event names and file names come from a string table decoded once
 * when the companion object initialises, so the default dataDir argument and most send methods
 * depend on that table. The constructor creates the data directory, resolves two files inside it,
 * builds the reporter and subscribes to the settings flow. Most send methods build a key-value
 * object with objectOf, add optional fields only when non-null, and pass it with a group and event
 * name to reportState.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class StateHolder(
    sessionId: String,
    settingsManager: SettingsManager,
    progressTracker: ProgressTracker,
    dataDir: File = File(ToolboxPaths.getAppDataDirPath(), strings[62])
) {

    companion object {
        /**
         * Entries are looked up by fixed index, so every lookup below depends on the order in
         * which entries are decoded.
         */
        private val strings: Array<String> = decodeTable()

        // The table is stored as two segments of length-prefixed entries, each with its own key;
        // the length of a segment's first entry is given separately.
        private fun decodeTable(): Array<String> {
            // Sized for 72 entries, and the highest index used here is 71. count is shared across
            // both segments, so the second segment's entries follow the first's.
            val table = arrayOfNulls<String>(72)
            var count = 0

            // The first entry's length is passed in, and each later entry is preceded by one char
            // whose code is its length. For example, with firstLength 9, chars 0..8 form entry
            // one, char 9 holds the next length n, and chars 10..9+n form entry two. The loop
            // returns once offset reaches the end of the data.
            fun decodeSegment(data: String, firstLength: Int, key: Int) {
                var offset = 0
                var length = firstLength
                while (true) {
                    // Each slice goes through decodeChars first and is then XOR-decoded with this
                    // segment's key.
                    table[count++] = decodeString(key, decodeChars(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) return
                    length = data[offset].code
                    offset++
                }
            }

            // Segment order fixes the index ranges, because the first segment fills the lowest
            // indices.
            decodeSegment("", 9, 22)
            decodeSegment("", 5, 6)
            // The cast relies on the two segments together filling all 72 slots.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character entry has its char XORed with 0x32 before the main decode. Longer
         * entries pass through unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so position 7 reuses the mask
                // of position 0.
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 68
                    2 -> 115
                    3 -> 6
                    4 -> 94
                    5 -> 55
                    else -> 50
                }
                // For example, with key 22 at position 0, the char is XORed with 22 xor 103 = 113.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share the JVM's canonical instance.
            return String(chars).intern()
        }
    }

    /**
     * Assigned once in init, and every public method delegates to it.
     */
    private val manager: DiagnosticsReporter

    init {
        // Creates the directory and any missing parents before paths inside it are resolved.
        dataDir.mkdirs()
        val statePath = FileUtils.resolveChild(dataDir, strings[3]).canonicalPath
        // Both canonical paths are handed to the reporter, and this one goes in as the argument
        // named pendingLog.
        val pendingLog = FileUtils.resolveChild(dataDir, strings[52]).canonicalPath
        manager = DiagnosticsReporter(sessionId, statePath, pendingLog, progressTracker, settingsManager)
        // Registered only after manager is assigned, so the listener always has a reporter. Each
        // later settings change is reported with its old and new value.
        settingsManager.stateFlow.addListener { oldValue, newValue ->
            manager.reportSettingsChanges(oldValue, newValue)
        }
    }

    /**
     * Both flags default to false, so a call with no arguments passes false for both.
     */
    fun updateFlags(telemetry: Boolean = false, detailed: Boolean = false) {
        manager.updatePerformance(telemetry, detailed)
    }

    fun setPathLists(paths: List<String>, excluded: List<String>) {
        manager.reportInitialLists(paths, excluded)
    }

    /**
     * Pending data is always flushed, and force adds a flush of the latest state afterwards.
     */
    fun refresh(force: Boolean) {
        manager.flushPending()
        if (force) manager.flushLatest()
    }

    /**
     * Returns the reporter's settings path string.
     */
    fun getState(): String = manager.getSettingsPath()

    fun sendPerformanceStartEvent() {
        // The start and stop events differ only in event name, and neither carries a payload.
        manager.reportState(ActionGroup.PERFORMANCE_GROUP.value, strings[51])
    }

    fun sendPerformanceStopEvent() {
        manager.reportState(ActionGroup.PERFORMANCE_GROUP.value, strings[9])
    }

    fun sendToolAction(toolId: String, eventName: String, path: String) {
        manager.reportState(
            ActionGroup.TOOL_ACTION_GROUP.value,
            strings[60],
            objectOf(
                strings[61] to toolId,
                strings[30] to eventName,
                strings[39] to path
            )
        )
    }

    fun sendToolActionDetailed(
        toolId: String, actionId: String, tier: String, category: String,
        caption: String, org: String? = null,
        confirmed: Boolean = false, origin: Boolean = false, targetPath: String? = null
    ) {
        // Each boolean becomes one of two table strings. confirmed uses the pair at indices 28 and
        // 1, and origin uses the pair at 68 and 71.
        val data = objectOf(
            strings[50] to actionId,
            strings[64] to tier,
            strings[16] to toolId,
            strings[6] to category,
            strings[35] to caption,
            strings[29] to (if (confirmed) strings[28]
            else strings[1]),
            strings[65] to (if (origin) strings[68]
            else strings[71])
        )
        // Optional fields are added only when non-null, so they are left out rather than sent as
        // null.
        if (org != null) data.a(strings[58], toJsonElement(org))
        if (targetPath != null) data.a(strings[56], toJsonElement(targetPath))

        manager.reportState(ActionGroup.TOOL_ACTION_GROUP.value, strings[43], data)
    }

    fun sendAction(
        toolId: String, categoryCode: String, subcategory: String, packageName: String,
        command: String, flag: Boolean, targetPath: String? = null
    ) {
        val data = objectOf(
            strings[50] to categoryCode,
            strings[61] to subcategory,
            strings[16] to toolId,
            strings[18] to packageName,
            strings[14] to command,
            strings[59] to (
                if (flag)
                    strings[68]
                else strings[71])
        )
        // Uses key index 13, the same key the other methods use for their optional command or
        // label.
        if (targetPath != null) data.a(strings[13], toJsonElement(targetPath))
        manager.reportState(ActionGroup.TOOL_ACTION_GROUP.value, strings[0], data)
    }

    fun sendActionWithFlag(
        toolId: String, actionId: String, categoryCode: String, command: String? = null, flag: Boolean = false
    ) {
        // The values for key indices 61 and 30 are fixed table strings here rather than arguments,
        // and categoryCode goes under key index 39.
        val data = objectOf(
            strings[50] to actionId,
            strings[61] to strings[4],
            strings[16] to toolId,
            strings[24] to (
                if (flag)
                    strings[68]
                else strings[71]),
            strings[30] to strings[53],
            strings[39] to categoryCode
        )
        if (command != null) data.a(strings[13], toJsonElement(command))
        manager.reportState(ActionGroup.TOOL_ACTION_GROUP.value, strings[5], data)
    }

    fun sendFlaggedAction(toolId: String, actionId: String, categoryCode: String, flag: Boolean) {
        manager.reportState(
            ActionGroup.TOOL_ACTION_GROUP.value,
            strings[19],
            objectOf(
                strings[61] to toolId,
                strings[7] to actionId,
                strings[66] to categoryCode,
                strings[25] to (
                    if (flag)
                        strings[68]
                    else strings[71])
            )
        )
    }

    /**
     * The argument order differs from the key order: path goes under index 66 and actionId under
     * index 39.
     */
    fun sendPathAction(toolId: String, commandName: String, actionId: String, path: String) {
        manager.reportState(
            ActionGroup.TOOL_ACTION_GROUP.value,
            strings[57],
            objectOf(
                strings[61] to toolId,
                strings[66] to path,
                strings[30] to commandName,
                strings[39] to actionId
            )
        )
    }

    fun sendKeyedAction(
        toolId: String, actionId: String, tier: String, key: String, command: String? = null
    ) {
        val data = objectOf(
            strings[50] to actionId,
            strings[61] to tier,
            strings[16] to toolId,
            strings[7] to key
        )
        if (command != null) data.a(strings[13], toJsonElement(command))
        manager.reportState(ActionGroup.TOOL_ACTION_GROUP.value, strings[41], data)
    }

    fun sendTaggedAction(
        toolId: String, toolCategory: String, phase: String, actionId: String,
        targetPath: String, label: String? = null
    ) {
        // toolCategory goes under key index 50, which the other methods use for actionId.
        val data = objectOf(
            strings[50] to toolCategory,
            strings[61] to phase,
            strings[16] to toolId,
            strings[30] to actionId,
            strings[39] to targetPath
        )
        if (label != null) data.a(strings[13], toJsonElement(label))
        manager.reportState(ActionGroup.TOOL_ACTION_GROUP.value, strings[38], data)
    }

    fun sendExtensionUsage(
        pluginId: String, actionName: String, pluginName: String?,
        version: String?, enabled: Boolean
    ) {
        // Uses the extension-usage group, and the caller's actionName becomes the event name.
        val data = objectOf(
            strings[11] to pluginId,
            strings[69] to (
                if (enabled)
                    strings[68]
                else strings[71])
        )
        if (version != null) data.a(strings[15], toJsonElement(version))
        if (pluginName != null) data.a(strings[23], toJsonElement(pluginName))
        manager.reportState(ActionGroup.EXTENSION_USAGE_GROUP.value, actionName, data)
    }

    fun submitEvents(states: List<ToolboxItemState>) {
        manager.reportFileStates(states)
    }

    fun submitTimings(data: List<ProjectEntry>) {
        manager.reportCommonStates(data)
    }

    /**
     * Passes group, event and payload through unchanged, without using the table.
     */
    fun sendRawAction(group: String, event: String, data: fR) {
        manager.reportState(group, event, data)
    }

    /**
     * Makes the same report call as the settings-flow listener in init, but for a caller-supplied
     * pair.
     */
    fun connect(oldValue: ToolboxSettings, newValue: ToolboxSettings) {
        manager.reportSettingsChanges(oldValue, newValue)
    }
}
