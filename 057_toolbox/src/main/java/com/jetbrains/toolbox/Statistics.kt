/*
 * Collects usage, install and update telemetry and hands it to a MetricsReporter. The constructor
 * builds the reporter over a storage file and a data directory inside a statistics folder, then
 * registers listeners on the settings and storage flows. Each report method builds a JSON property
 * object from its arguments and records it under an event group. Keys and fixed values come from a
 * string table that the companion loads once. Optional arguments become keys only when non-null,
 * and Boolean flags become one of two table strings rather than JSON booleans.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.UpdateItemState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

class Statistics constructor(
    deviceId: String,
    settingsManager: SettingsManager,
    progressManager: Dialogs,
    storageManager: Environment,
    statisticsLocation: File = File(AppPaths.getConfigDirPath(), strings[54])
) {
    /**
     * Built during property initialization, so it is ready before init registers listeners that
     * receive this instance. The result of mkdirs is ignored, so an existing folder is fine.
     * Canonical paths resolve relative segments and links before they reach the reporter.
     */
    private val sender: MetricsReporter = run {
        statisticsLocation.mkdirs()

        val storageFile = FileUtils.resolveFile(statisticsLocation, strings[65])
            .canonicalPath
        val dataDirectory = FileUtils.resolveFile(statisticsLocation, strings[17])
            .canonicalPath

        MetricsReporter(
            deviceId = deviceId,
            storageFile = storageFile,
            dataDirectory = dataDirectory,
            progressManager = progressManager,
            settingsManager = settingsManager,
            environment = storageManager
        )
    }

    /**
     * This block must stay below the sender declaration: Kotlin runs initializers in declaration
     * order, so moving it above would let listeners run against an uninitialized sender.
     */
    init {
        settingsManager.settingsFlow.runOnEach(SettingsListener(this, settingsManager))

        storageManager.storageFlow.runOnEach(StorageListener(this))
    }

    /**
     * Both flags default to false and are passed unchanged to reportSystemStats.
     */
    fun flushPending(cpuOnly: Boolean = false, onQuit: Boolean = false) =
        sender.reportSystemStats(cpuOnly, onQuit)

    fun sendCounters(counters: List<String>, states: List<String>) =
        sender.sendInitialCounters(counters, states)

    /**
     * flushPendingEvents runs on every call, while sendAll runs only when send is true.
     */
    fun sendSession(send: Boolean) {
        sender.flushPendingEvents()

        if (send)
            sender.sendAll()
    }

    /**
     * Returns the reporter's data directory path, not a separately generated identifier.
     */
    fun getSessionId(): String = sender.dataDirectory

    /**
     * The performance start and end events share a group and differ only in event id.
     */
    fun reportPerformanceStart() =
        sender.recordEvent(EventGroup.PERFORMANCE_GROUP.groupName, strings[12])

    fun reportPerformanceEnd() =
        sender.recordEvent(EventGroup.PERFORMANCE_GROUP.groupName, strings[13])

    fun reportToolUpdate(
        tool: String,
        fromBuild: String,
        toBuild: String
    ) =
        sender.recordEvent(
            eventGroup = EventGroup.TOOL_ACTION_GROUP.groupName,
            eventId = strings[31],
            properties = JsonFormat.toJsonObject(
                strings[67] to tool,
                strings[8] to fromBuild,
                strings[18] to toBuild
            )
        )

    /**
     * Required arguments always produce keys, while result and patch appear only when non-null,
     * wrapped as JSON primitives. For example, isUpdateAll=true and isAutoUpdate=false put
     * strings[34] under strings[1] and strings[5] under strings[35].
     */
    fun reportUpdateStage(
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
        val properties = buildJsonObject {
            put(strings[22], id)
            put(strings[67], tool)
            put(strings[30], stage)
            put(strings[8], fromBuild)
            put(strings[18], toBuild)
            put(strings[1], if (isUpdateAll) strings[34] else strings[5])
            put(strings[35], if (isAutoUpdate) strings[34] else strings[5])
            result?.let { put(strings[58], JsonFormat.toJsonPrimitive(it)) }
            patch?.let { put(strings[10], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.TOOL_ACTION_GROUP.groupName, strings[38], properties)
    }

    /**
     * Uses different keys from reportUpdateStage for tool, builds and result, and a different pair
     * of flag values (strings[32] or strings[2]). Event consumers therefore cannot assume the two
     * events share a schema.
     */
    fun reportUpdateResult(
        stage: String,
        id: String,
        tool: String,
        oldBuild: String,
        newBuild: String,
        isUpdateAll: Boolean,
        result: String? = null
    ) {
        val properties = buildJsonObject {
            put(strings[22], id)
            put(strings[39], tool)
            put(strings[30], stage)
            put(strings[49], oldBuild)
            put(strings[55], newBuild)
            put(strings[66], if (isUpdateAll) strings[32] else strings[2])
            result?.let { put(strings[72], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.TOOL_ACTION_GROUP.groupName, strings[68], properties)
    }

    /**
     * The tool key and the strings[26] key get fixed table values rather than arguments, so only
     * stage, id, build, the auto-update flag and the optional result vary per call.
     */
    fun reportInstallStage(
        stage: String,
        id: String,
        build: String,
        result: String? = null,
        isAutoUpdate: Boolean = false
    ) {
        val properties = buildJsonObject {
            put(strings[22], id)
            put(strings[67], strings[25])
            put(strings[30], stage)
            put(strings[45], if (isAutoUpdate) strings[34] else strings[5])
            put(strings[26], strings[6])
            put(strings[19], build)
            result?.let { put(strings[58], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.TOOL_ACTION_GROUP.groupName, strings[40], properties)
    }

    fun reportToolResult(
        stage: String,
        id: String,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null,
    ) {
        val properties = buildJsonObject {
            put(strings[22], id)
            put(strings[67], tool)
            put(strings[30], stage)
            put(strings[8], fromBuild)
            put(strings[18], toBuild)
            result?.let { put(strings[58], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.TOOL_ACTION_GROUP.groupName, strings[52], properties)
    }

    fun reportToolBuild(
        stage: String,
        id: String,
        tool: String,
        build: String,
        result: String? = null
    ) {
        val properties = buildJsonObject {
            put(strings[22], id)
            put(strings[67], tool)
            put(strings[30], stage)
            put(strings[36], build)
            result?.let { put(strings[58], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.TOOL_ACTION_GROUP.groupName, strings[70], properties)
    }

    /**
     * All four arguments are required, so every key is always present, with the Boolean stored as
     * strings[34] or strings[5].
     */
    fun reportManualInstall(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
        sender.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.groupName,
            strings[71],
            JsonFormat.toJsonObject(
                strings[67] to tool,
                strings[36] to build,
                strings[57] to result,
                strings[56] to if (manuallyInstalled) strings[34] else strings[5]
            )
        )
    }

    fun reportToolManual(tool: String, fromBuild: String, toBuild: String, result: String) {
        sender.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.groupName,
            strings[11],
            JsonFormat.toJsonObject(
                strings[67] to tool,
                strings[57] to result,
                strings[8] to fromBuild,
                strings[18] to toBuild
            )
        )
    }

    /**
     * The extension name itself is the event id within the extension usage group. Host and success
     * are always set, while action and protocol are added only when non-null.
     */
    fun reportExtensionUsage(
        host: String,
        extension: String,
        protocol: String?,
        action: String?,
        isSuccessful: Boolean
    ) {
        val properties = buildJsonObject {
            put(strings[14], host)
            put(strings[63], if (isSuccessful) strings[34] else strings[5])
            action?.let { put(strings[60], JsonFormat.toJsonPrimitive(it)) }
            protocol?.let { put(strings[37], JsonFormat.toJsonPrimitive(it)) }
        }
        sender.recordEvent(EventGroup.EXTENSION_USAGE_GROUP.groupName, extension, properties)
    }

    fun sendLocalEntries(localEntries: List<UpdateItemState>) {
        sender.onLocalEntries(localEntries)
    }

    fun sendProjectEntries(projectEntries: List<ProjectEntry>) {
        sender.onProjectEntries(projectEntries)
    }

    /**
     * Group, id and data pass straight through, with no table keys added.
     */
    fun sendEvent(group: String, eventId: String, data: JsonObject) {
        sender.recordEvent(group, eventId, data)
    }

    fun sendSettingsChange(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
        sender.sendSettingsDiff(newSettings, oldSettings)
    }

    companion object {
        /**
         * Loaded once with the companion, and every report method indexes into it, so any index
         * used must stay below the table size of 73.
         */
        private val strings = loadStrings()

        // Decodes the string table: two encoded blocks, each made of segments
        // whose length is given by the character that follows the previous one.
        private fun loadStrings(): Array<String> {
            // The final cast assumes the loop has filled every one of the 73 slots.
            val result = arrayOfNulls<String>(73)
            var count = 0
            var data = ""
            var dataLength = "".length
            var segmentLength = '2'.code
            var index = -1
            var key = 13
            var secondBlock = false
            while (true) {
                // Index starts at -1, so this increment lands on 0 for the first segment; on later
                // passes it steps over the length character read below.
                index++
                val segment = data.substring(index, index + segmentLength)
                result[count++] = decryptString(key, toKeyedChars(segment))
                index += segmentLength
                if (index < dataLength) {
                    segmentLength = data[index].code
                    continue
                }
                // After the first block the state resets for a second block with its own key and
                // starting length; after the second block the loop exits.
                if (secondBlock) break
                data = ""
                dataLength = "".length
                segmentLength = '\t'.code
                index = -1
                key = 51
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * XORs each character with the block key and with a position value that repeats every
         * seven characters. The passed array is changed in place, and intern returns the pooled
         * instance of the result.
         */
        private fun decryptString(
            key: Int,
            cipherBytes: CharArray
        ): String {
            for (i in cipherBytes.indices) {
                val keyPart = when (i % 7) {
                    0 -> 29
                    1 -> 12
                    2 -> 73
                    3 -> 92
                    4 -> 3
                    5 -> 89
                    else -> 121
                }

                cipherBytes[i] = cipherBytes[i].code.xor(key).xor(keyPart).toChar()
            }
            return String(cipherBytes).intern()
        }

        private fun toKeyedChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A one-character segment gets an extra XOR with 0x79 before decryptString runs;
            // longer segments are returned unchanged.
            if (chars.size < 2) chars[0] = chars[0].code.xor(0x79).toChar()
            return chars
        }
    }
}
