/*
 * Records usage and update telemetry by turning each report call into an event, made of a group
 * id, an event name and a JSON parameter object, and passing it to one AppConstants sender built
 * in the constructor. The constructor creates the statistics directory, derives two canonical file
 * paths inside it for the sender, and registers collectors on the settings and storage change
 * streams, giving each collector this instance. The JSON keys, fixed event names and flag values
 * used by the report methods are read from a string table that the companion object unpacks once.
 * Queuing and sending stay separate until flushStatistics runs them in order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.ProjectSettings2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * The default statisticsLocation is evaluated at construction time, so it reads the companion's
 * string table, which is already unpacked by then.
 */
class ToolboxStatistics constructor(
    deviceId: String,
    settingsManager: SettingsManager,
    progressManager: RefreshManager,
    storageManager: Storage,
    statisticsLocation: File = File(InstallPaths.getStateDirPath(), strings[18])
) {

    /**
     * Every public method delegates to this sender, and it is assigned exactly once in init.
     */
    private val eventSender: AppConstants

    init {
        // The directory is created first so that canonicalPath below resolves real paths inside an
        // existing folder.
        statisticsLocation.mkdirs()
        val primaryPath = FileUtils2.resolveFile(statisticsLocation, strings[64]).canonicalPath
        val secondaryPath = FileUtils2.resolveFile(statisticsLocation, strings[21]).canonicalPath
        // The sender is assigned before the two collectors are registered, so anything they do
        // with this instance reaches an initialized sender.
        eventSender = AppConstants(deviceId, primaryPath, secondaryPath, progressManager, settingsManager, storageManager)
        settingsManager.settingsChanges.collect(StatisticsSettingsSync(this, settingsManager))
        storageManager.stateChanges.collect(StatisticsUpdateAction(this))
    }

    fun reportSessionFlags(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        eventSender.reportSessionFlags(cpuOnly, onQuit)
    }

    fun sendCounters(counters: List<String>, states: List<String>) {
        eventSender.sendCounters(counters, states)
    }

    fun flushStatistics(send: Boolean) {
        // The flush always happens; the pending events are sent only when send is true, and only
        // after the flush.
        eventSender.flushEvents()
        if (send) {
            eventSender.sendPending()
        }
    }

    fun getDeviceId(): String = eventSender.getDeviceId()

    fun sendFirstPerformanceEvent() {
        eventSender.sendEvent(EventGroup.PERFORMANCE_GROUP.id, strings[23])
    }

    fun sendSecondPerformanceEvent() {
        eventSender.sendEvent(EventGroup.PERFORMANCE_GROUP.id, strings[32])
    }

    fun reportToolBuildChange(tool: String, fromBuild: String, toBuild: String) {
        // The three values are stored under fixed table keys, for example tool under strings[72],
        // the same key the stage reports use for the tool name.
        val params = jsonObjectOf(
            strings[72] to tool,
            strings[45] to fromBuild,
            strings[40] to toBuild
        )
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[4], params)
    }

    fun reportUpdateDetails(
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
        val params = buildJsonObject {
            put(strings[68], id)
            put(strings[72], tool)
            put(strings[57], stage)
            put(strings[45], fromBuild)
            put(strings[40], toBuild)
            // Booleans are not sent as JSON booleans but as one of two table strings, strings[7]
            // for true and strings[37] for false.
            put(strings[34], if (isUpdateAll) strings[7] else strings[37])
            put(strings[65], if (isAutoUpdate) strings[7] else strings[37])
            // A null result or patch leaves its key out of the object rather than writing a JSON
            // null.
            if (result != null) put(strings[70], toJsonElement(result))
            if (patch != null) put(strings[59], toJsonElement(patch))
        }
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[38], params)
    }

    fun reportUpdateStage(
        stage: String,
        id: String,
        tool: String,
        oldBuild: String,
        newBuild: String,
        isUpdateAll: Boolean,
        result: String? = null
    ) {
        val params = buildJsonObject {
            put(strings[68], id)
            // This event uses its own key set, different from reportToolStage, and its update-all
            // flag uses the pair strings[30] and strings[66] instead of the usual true/false
            // strings.
            put(strings[44], tool)
            put(strings[57], stage)
            put(strings[52], oldBuild)
            put(strings[54], newBuild)
            put(strings[48], if (isUpdateAll) strings[30] else strings[66])
            if (result != null) put(strings[35], toJsonElement(result))
        }
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[58], params)
    }

    fun reportBuildStage(
        stage: String,
        id: String,
        build: String,
        result: String? = null,
        isAutoUpdate: Boolean = false
    ) {
        val params = buildJsonObject {
            put(strings[68], id)
            // The tool name and the source build are fixed table values here, so callers only
            // supply the target build.
            put(strings[72], strings[16])
            put(strings[57], stage)
            put(strings[53], if (isAutoUpdate) strings[7] else strings[37])
            put(strings[45], strings[13])
            put(strings[40], build)
            if (result != null) put(strings[70], toJsonElement(result))
        }
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[9], params)
    }

    fun reportToolStage(
        stage: String,
        id: String,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null
    ) {
        val params = buildJsonObject {
            put(strings[68], id)
            put(strings[72], tool)
            put(strings[57], stage)
            put(strings[45], fromBuild)
            put(strings[40], toBuild)
            if (result != null) put(strings[70], toJsonElement(result))
        }
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[25], params)
    }

    fun reportToolBuildStage(
        stage: String,
        id: String,
        tool: String,
        build: String,
        result: String? = null
    ) {
        val params = buildJsonObject {
            put(strings[68], id)
            put(strings[72], tool)
            put(strings[57], stage)
            // A single build is reported under strings[60], the same key reportInstallResult uses,
            // instead of a from and to pair.
            put(strings[60], build)
            if (result != null) put(strings[70], toJsonElement(result))
        }
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[27], params)
    }

    fun reportInstallResult(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
        val params = jsonObjectOf(
            strings[72] to tool,
            strings[60] to build,
            strings[3] to result,
            strings[8] to (if (manuallyInstalled) strings[7] else strings[37])
        )
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[11], params)
    }

    fun reportBuildChangeResult(tool: String, fromBuild: String, toBuild: String, result: String) {
        // Unlike reportToolBuildChange, the two builds go under strings[71] and strings[46], so
        // the two events carry differently keyed build fields.
        val params = jsonObjectOf(
            strings[72] to tool,
            strings[3] to result,
            strings[71] to fromBuild,
            strings[46] to toBuild
        )
        eventSender.sendEvent(EventGroup.TOOL_ACTION_GROUP.id, strings[12], params)
    }

    fun reportExtensionUsage(host: String, eventName: String, protocol: String?, action: String?, isSuccessful: Boolean) {
        val params = buildJsonObject {
            put(strings[2], host)
            put(strings[43], if (isSuccessful) strings[7] else strings[37])
            if (action != null) put(strings[33], toJsonElement(action))
            if (protocol != null) put(strings[55], toJsonElement(protocol))
        }
        // The event name comes from the caller, and only the group is fixed.
        eventSender.sendEvent(EventGroup.EXTENSION_USAGE_GROUP.id, eventName, params)
    }

    fun sendLocalEntries(localEntries: List<FeedState>) {
        eventSender.sendLocalEntries(localEntries)
    }

    fun sendProjectEntries(projectEntries: List<ProjectEntry>) {
        eventSender.sendProjectEntries(projectEntries)
    }

    fun sendEvent(group: String, eventName: String, data: JsonObject) {
        eventSender.sendEvent(group, eventName, data)
    }

    fun reportSettingsChange(newSettings: ProjectSettings2, oldSettings: ProjectSettings2) {
        eventSender.sendSettingsChange(newSettings, oldSettings)
    }

    companion object {
        /**
         * Built once when the companion object is initialized; all the indexes used above refer to
         * this array.
         */
        private val strings: Array<String> = unpackStrings()

        // The table is stored in two packed segments, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // The two segments together must fill all 73 slots, because the unchecked cast below
            // treats the array as having no null entries.
            val table = arrayOfNulls<String>(73)
            // The second segment starts writing at the index where the first one stopped, so its
            // entries follow the first segment's entries in the table.
            val next = unpackSegment("", 5, 76, table, 0)
            unpackSegment("", 4, 1, table, next)
            return table as Array<String>
        }

        // Every entry after the first is preceded by a char holding its length.
        private fun unpackSegment(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // index is the next table slot to fill and position is the read offset into packed.
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                // The entry is cut from the packed text, preprocessed, decoded with this segment's
                // key and stored.
                table[index++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                // When the read offset reaches the end there is no length char left, and the
                // returned index is the first slot still unfilled.
                if (position >= packed.length) {
                    return index
                }
                // Example: with firstLength 5, chars 0 to 4 form the first entry, char 5 holds the
                // next length, say 3, and chars 6 to 8 form the second entry.
                length = packed[position].code
                position++
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get this extra XOR before the general decode; longer entries
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven positions, so chars 0 and 7 of an entry are XORed
                // with the same value.
                val salt = when (i % 7) {
                    0 -> 8
                    1 -> 13
                    2 -> 3
                    3 -> 34
                    4 -> 63
                    5 -> 120
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning returns a shared instance, so equal decoded strings become the same
            // object.
            return String(chars).intern()
        }
    }
}
