/*
 * Turns application activity into telemetry events and passes each one to a single
 * MetricsReporter, which the constructor builds inside a statistics directory. Many report methods
 * fill a JSON object from their arguments and send it under a group id and an event name. The keys
 * and values for those objects come from a string table in the companion object. The constructor
 * also subscribes to settings changes and license store state changes, so the reporter reacts to
 * them without the caller's help. The string table is built once, when the class is initialised,
 * before any constructor default or method reads it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * The directory defaults to a child of the log directory named by table entry 58. MetricsReporter
 * receives the canonical paths of two children of that directory.
 */
class StatisticsReporter constructor(
    deviceId: String,
    settingsManager: SettingsManager,
    progressManager: TaskManager,
    storageManager: LicenseStore,
    statisticsLocation: File = File(ToolboxPaths.getLogDirPath(), strings[58])
) {

    /**
     * Every event and flush goes through this one reporter. It is assigned in init before the
     * subscriptions that call into it are registered.
     */
    private val sender: MetricsReporter


    init {
        // mkdirs returns false rather than throwing when the directory already exists, so building
        // a reporter over an existing location still works.
        statisticsLocation.mkdirs()

        this.sender =
            MetricsReporter(
                deviceId,
                FileUtils.resolveChild(statisticsLocation, strings[31]).canonicalPath,
                FileUtils.resolveChild(statisticsLocation, strings[61]).canonicalPath,
                progressManager,
                settingsManager,
                storageManager
            )

        // The callback only receives the previous settings. The new ones are read back from
        // settingsManager when it runs, so onSettingsChanged gets both as a pair.
        settingsManager.changes().subscribe { oldSettings ->
            reportSettingsChange(settingsManager.settings, oldSettings)
        }
        // Any state change in the license store flushes pending events. The emitted value itself
        // is ignored.
        storageManager.stateChanges.subscribe {
            sender.flushEvents()
        }
    }

    /**
     * Both flags pass unchanged to sampleAndReport. By default a full sample is taken and the call
     * is not treated as happening on quit.
     */
    fun flush(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        this.sender.sampleAndReport(cpuOnly, onQuit)
    }

    fun reportCounters(counters: List<String>, states: List<String>) {
        this.sender.sendInitialCounters(counters, states)
    }

    /**
     * Pending events are always flushed first. start runs only when send is true, so
     * reportSession(false) just flushes.
     */
    fun reportSession(send: Boolean) {
        this.sender.flushEvents()
        if (send) {
            this.sender.start()
        }
    }

    /**
     * Returns the reporter's dataDirPath as is; nothing here derives a value from deviceId.
     */
    fun getStatisticsId(): String {
        return this.sender.dataDirPath
    }

    /**
     * The start and end performance events carry no data, only a name from the table under the
     * performance group.
     */
    fun reportPerformanceStart() {
        this.sender.sendEvent(GroupType.PERFORMANCE_GROUP.id, strings[54])
    }

    fun reportPerformanceEnd() {
        this.sender.sendEvent(GroupType.PERFORMANCE_GROUP.id, strings[29])
    }

    fun reportToolUpdate(tool: String, fromBuild: String, toBuild: String) {
        this.sender.sendEvent(
            GroupType.TOOL_ACTION_GROUP.id, strings[69],
            jsonObjectOf(
                strings[44] to tool,
                strings[68] to fromBuild,
                strings[1] to toBuild
            )
        )
    }

    /**
     * Each flag is written as one of two table entries: 5 when true and 23 when false, the same
     * pair other methods use for booleans. When result or patch is null, its key is left out
     * entirely rather than written as a JSON null.
     */
    fun reportToolUpdateDetails(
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
            put(strings[17], id)
            put(strings[44], tool)
            put(strings[43], stage)
            put(strings[68], fromBuild)
            put(strings[1], toBuild)
            put(strings[53], if (isUpdateAll) strings[5] else strings[23])
            put(strings[63], if (isAutoUpdate) strings[5] else strings[23])
            if (result != null) put(strings[2], jsonValue(result))
            if (patch != null) put(strings[9], jsonValue(patch))
        }
        this.sender.sendEvent(GroupType.TOOL_ACTION_GROUP.id, strings[18], eventData)
    }

    /**
     * The old build, new build and update-all flag go under entries 16, 25 and 36.
     * reportToolUpdateDetails uses 68, 1 and 53 for the matching fields.
     */
    fun reportToolUpgrade(stage: String, id: String, tool: String, oldBuild: String, newBuild: String, isUpdateAll: Boolean, result: String? = null) {
        val eventData = buildJsonObject {
            put(strings[17], id)
            put(strings[44], tool)
            put(strings[43], stage)
            put(strings[16], oldBuild)
            put(strings[25], newBuild)
            put(strings[36], if (isUpdateAll) strings[5] else strings[23])
            if (result != null) {
                put(strings[2], jsonValue(result))
            }
        }
        this.sender.sendEvent(GroupType.TOOL_ACTION_GROUP.id, strings[32], eventData)
    }

    /**
     * The tool key gets a fixed value from entry 50 instead of a parameter. isAutoUpdate picks
     * between entries 59 and 64, not the 5/23 pair.
     */
    fun reportToolBuildStage(stage: String, id: String, build: String, result: String? = null, isAutoUpdate: Boolean = false) {
        val eventData = buildJsonObject {
            put(strings[17], id)
            put(strings[44], strings[50])
            put(strings[43], stage)
            put(strings[19], if (isAutoUpdate) strings[59] else strings[64])
            put(strings[13], strings[52])
            put(strings[70], build)
            if (result != null) {
                put(strings[2], jsonValue(result))
            }
        }
        this.sender.sendEvent(GroupType.TOOL_ACTION_GROUP.id, strings[45], eventData)
    }

    /**
     * Carries the core fields of reportToolUpdateDetails without its flags or patch, under its own
     * event name from entry 34.
     */
    fun reportToolMigration(stage: String, id: String, tool: String, fromBuild: String, toBuild: String, result: String? = null) {
        val eventData = buildJsonObject {
            put(strings[17], id)
            put(strings[44], tool)
            put(strings[43], stage)
            put(strings[68], fromBuild)
            put(strings[1], toBuild)
            if (result != null) {
                put(strings[2], jsonValue(result))
            }
        }
        this.sender.sendEvent(GroupType.TOOL_ACTION_GROUP.id, strings[34], eventData)
    }

    /**
     * The tool name goes under entry 33 and the optional result under 49, unlike the 44 and 2 used
     * by the other tool events.
     */
    fun reportToolInstall(stage: String, id: String, tool: String, build: String, result: String? = null) {
        val eventData = buildJsonObject {
            put(strings[17], id)
            put(strings[33], tool)
            put(strings[43], stage)
            put(strings[11], build)
            if (result != null) {
                put(strings[49], jsonValue(result))
            }
        }
        this.sender.sendEvent(GroupType.TOOL_ACTION_GROUP.id, strings[8], eventData)
    }

    /**
     * result is required here, so all four keys are present in every event.
     */
    fun reportManualInstall(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
        this.sender.sendEvent(
            GroupType.TOOL_ACTION_GROUP.id, strings[67],
            jsonObjectOf(
                    strings[44] to tool,
                    strings[11] to build,
                    strings[15] to result,
                    strings[22] to if (manuallyInstalled) strings[5] else strings[23]
                )
        )
    }

    fun reportToolUpdateResult(tool: String, fromBuild: String, toBuild: String, result: String) {
        this.sender.sendEvent(
            GroupType.TOOL_ACTION_GROUP.id, strings[42],
            jsonObjectOf(
                    strings[44] to tool,
                    strings[15] to result,
                    strings[68] to fromBuild,
                    strings[1] to toBuild
                )
        )
    }

    /**
     * The caller supplies the event name. Host and success are always present, while action and
     * protocol are added only when non-null.
     */
    fun reportNetworkRequest(host: String, event: String, protocol: String?, action: String?, isSuccessful: Boolean) {
        val eventData = buildJsonObject {
            put(strings[26], host)
            put(strings[66], if (isSuccessful) strings[5] else strings[23])
            if (action != null) {
                put(strings[0], jsonValue(action))
            }
            if (protocol != null) {
                put(strings[14], jsonValue(protocol))
            }
        }
        this.sender.sendEvent(GroupType.EXTENSION_USAGE_GROUP.id, event, eventData)
    }

    fun sendLocalEntries(localEntries: List<LocalEntry>) {
        this.sender.reportLocalEntries(localEntries)
    }

    fun sendProjectEntries(projectEntries: List<ProjectEntry>) {
        this.sender.reportProjects(projectEntries)
    }

    /**
     * Passes group, event and data through untouched, for events not covered by the typed methods.
     */
    fun reportEvent(group: String, event: String, data: JsonObject) {
        this.sender.sendEvent(group, event, data)
    }

    fun reportSettingsChange(newSettings: AppSettings, oldSettings: AppSettings) {
        this.sender.onSettingsChanged(newSettings, oldSettings)
    }

    companion object {

        // Decodes the string table: length-prefixed chunks from two blobs, each with its own key.
        private val strings: Array<String> = run {
            // The table has 73 slots, each starting empty. i advances once per decoded chunk.
            val result = Array(73) { "" }
            var i = 0
            var s = ""
            var length = "".length
            // The first chunk of each blob has a fixed length: 6 here, 18 for the second. Every
            // later length is read from the char that follows the previous chunk.
            var chunkLength = 6
            var position = -1
            var key = 104
            var secondBlob = false
            while (true) {
                // position starts at -1 and is pre-incremented, so it steps over the length char
                // before each chunk. The first chunk therefore begins at 0.
                position++
                result[i++] = decryptString(key, toXorChars(s.substring(position, position + chunkLength)))
                position += chunkLength
                // While chars remain, the char at position gives the next chunk's length and the
                // loop continues.
                if (position < length) {
                    chunkLength = s[position].code
                    continue
                }
                // The loop ends once the second blob is used up. Otherwise the state is reset for
                // the second blob, using key 81.
                if (secondBlob) {
                    break
                }
                s = ""
                length = "".length
                chunkLength = 18
                position = -1
                key = 81
                secondBlob = true
            }
            result
        }

        private fun toXorChars(s: String): CharArray {
            val it = s.toCharArray()
            // Only a one-char chunk is changed here, with its char XORed with 91. Longer chunks go
            // to decryptString as they are.
            if (it.size < 2) it[0] = (it[0].code xor 91).toChar()
            return it
        }


        private fun decryptString(key: Int, cs: CharArray): String {

            var index = 0
            val size = cs.size
            while (index < size) {
                val c = cs[index]
                // Each char is XORed with the key combined with one of seven values chosen by
                // index % 7. For example, index 9 gives 9 % 7 = 2, so that char is XORed with key
                // xor 2. The array is changed in place.
                cs[index] = (c.code xor (key xor (when (index % 7) {
                    0 -> 73
                    1 -> 58
                    2 -> 2
                    3 -> 78
                    4 -> 104
                    5 -> 48
                    else -> 91
                }))).toChar()
                index++
            }
            // Interning makes equal decoded strings share one instance.
            return String(cs).intern()
        }
    }
}
