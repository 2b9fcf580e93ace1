/*
 * Wraps a TelemetryReporter so the rest of the app can record update, install, usage and
 * performance events without building JSON payloads by hand. The constructor creates the
 * statistics directory and resolves two canonical file paths inside it. It hands those paths, the
 * device id and the three managers to the reporter, then subscribes observers to settings changes
 * and to the agreement store's state flow. Most report methods build a JsonObject of key/value
 * pairs and pass it, with a group id and event name, to sendEvent; the others delegate straight
 * through. Every key and fixed event name comes from a string table that the companion object
 * decodes once, when it is initialized.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProjectEntry
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File

/**
 * The default statisticsLocation is evaluated only when the caller omits it, and it reads the
 * decoded table, which the companion has already filled by the time any constructor runs.
 */
class StatisticsReporter(
    deviceId: String,
    settingsManager: SettingsManager,
    progressManager: TaskManager,
    storageManager: AgreementStore,
    statisticsLocation: File = File(DefaultDirs.instance.getLocalDataDirPath(), strings[49])
) {

    /**
     * Assigned exactly once in init; every public method delegates to it.
     */
    private val service: TelemetryReporter

    init {
        // Creates any missing parent directories so the two files resolved below have a place to
        // live; an existing directory is left as it is.
        statisticsLocation.mkdirs()
        // canonicalPath resolves relative segments and symlinks, so the reporter receives
        // absolute, normalized path strings; it can throw IOException if the filesystem query
        // fails.
        val sessionsPath = resolveFile(statisticsLocation, strings[19])
            .canonicalPath
        val eventsPath = resolveFile(statisticsLocation, strings[69])
            .canonicalPath
        service = TelemetryReporter(
            instanceId = deviceId,
            sessionsPath = sessionsPath,
            eventsPath = eventsPath,
            progressManager = progressManager,
            settingsManager = settingsManager,
            storageManager = storageManager
        )
        // Both observers receive this instance, and registering them only after service is
        // assigned means any callback they make into this reporter finds the delegate already set.
        settingsManager.settingsChanges.subscribe(SettingsChangeObserver(this, settingsManager, null))
        storageManager.stateFlow.subscribe(StatisticsChangeObserver(this, null))
    }

    /**
     * cpuOnly and onQuit are passed through unchanged; what they do is decided by
     * reportPerformance.
     */
    fun flushStatistics(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        service.reportPerformance(cpuOnly, onQuit)
    }

    fun reportCountersAndStates(counters: List<String>, states: List<String>) {
        service.sendCountersAndStates(counters, states)
    }

    /**
     * flushEvents runs on every call, while flushAll runs only when send is true and always after
     * flushEvents.
     */
    fun flush(send: Boolean) {
        service.flushEvents()
        if (send) {
            service.flushAll()
        }
    }

    fun getSessionId(): String {
        return service.getEventsPath()
    }

    /**
     * Sends an event with no payload under the performance group; reportPerformanceEnd differs
     * only in the event name.
     */
    fun reportPerformanceStart() {
        service.sendEvent(PerformanceTelemetryGroup.PERFORMANCE_GROUP.groupId, strings[9])
    }

    fun reportPerformanceEnd() {
        service.sendEvent(PerformanceTelemetryGroup.PERFORMANCE_GROUP.groupId, strings[22])
    }

    /**
     * toJsonObject builds the payload from key-to-value pairs in a single call, which works here
     * because no field can be null.
     */
    fun reportToolUpdateStarted(tool: String, fromBuild: String, toBuild: String) {
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[32],
            toJsonObject(
                strings[3] to tool,
                strings[38] to fromBuild,
                strings[50] to toBuild
            )
        )
    }

    /**
     * Only result and patch are optional, and each is added only when non-null, so consumers must
     * treat those keys as possibly absent. Both flags are written as table strings rather than
     * JSON booleans: for example, isUpdateAll = true with isAutoUpdate = false puts strings[4]
     * under strings[8] and strings[53] under strings[7].
     */
    fun reportFullUpdate(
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
        // A fresh builder on each call keeps fields from one event out of the next.
        val builder = JsonObjectBuilder()

        builder.put(strings[52], id)
        builder.put(strings[3], tool)
        builder.put(strings[39], stage)
        builder.put(strings[71], fromBuild)
        builder.put(strings[36], toBuild)
        builder.put(strings[8], if (isUpdateAll) strings[4] else strings[53])
        builder.put(strings[7], if (isAutoUpdate) strings[4] else strings[53])

        if (result != null) {
            builder.put(strings[10], toJsonElement(result))
        }
        if (patch != null) {
            builder.put(strings[48], toJsonElement(patch))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[35],
            jsonObject
        )
    }

    /**
     * Same shape as reportFullUpdate, but it uses its own keys for the old and new builds, its own
     * event name and flag key, has no auto-update or patch fields, and requires isUpdateAll.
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
        val builder = JsonObjectBuilder()

        builder.put(strings[52], id)
        builder.put(strings[3], tool)
        builder.put(strings[39], stage)
        builder.put(strings[31], oldBuild)
        builder.put(strings[21], newBuild)
        builder.put(strings[37], if (isUpdateAll) strings[4] else strings[53])

        if (result != null) {
            builder.put(strings[10], toJsonElement(result))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[65],
            jsonObject
        )
    }

    /**
     * The tool key is fixed to strings[0] and the source build to strings[42], so only the target
     * build varies. isAutoUpdate picks between strings[26] and strings[62], not the
     * strings[4]/strings[53] pair the other methods use.
     */
    fun reportInstallResult(
        stage: String,
        id: String,
        build: String,
        result: String? = null,
        isAutoUpdate: Boolean = false
    ) {
        val builder = JsonObjectBuilder()

        builder.put(strings[52], id)
        builder.put(strings[3], strings[0])
        builder.put(strings[39], stage)
        builder.put(strings[63], if (isAutoUpdate) strings[26] else strings[62])
        builder.put(strings[71], strings[42])
        builder.put(strings[36], build)

        if (result != null) {
            builder.put(strings[10], toJsonElement(result))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[58],
            jsonObject
        )
    }

    /**
     * Like reportFullUpdate without the two flags and the patch field, sent under its own event
     * name.
     */
    fun reportToolUpdateResult(
        stage: String,
        id: String,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null
    ) {
        val builder = JsonObjectBuilder()

        builder.put(strings[52], id)
        builder.put(strings[3], tool)
        builder.put(strings[39], stage)
        builder.put(strings[71], fromBuild)
        builder.put(strings[36], toBuild)

        if (result != null) {
            builder.put(strings[10], toJsonElement(result))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[56],
            jsonObject
        )
    }

    /**
     * Uses different keys from its siblings for tool, build and result (strings[27], strings[25],
     * strings[59]), so consumers cannot read these events with the same field names.
     */
    fun reportToolBuildResult(
        stage: String,
        id: String,
        tool: String,
        build: String,
        result: String? = null
    ) {
        val builder = JsonObjectBuilder()

        builder.put(strings[52], id)
        builder.put(strings[27], tool)
        builder.put(strings[39], stage)
        builder.put(strings[25], build)

        if (result != null) {
            builder.put(strings[59], toJsonElement(result))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[66],
            jsonObject
        )
    }

    /**
     * All four fields are required, so every event carries a result and a manual-install flag
     * written as strings[4] or strings[53].
     */
    fun reportToolInstalled(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[28],
            toJsonObject(
                strings[3] to tool,
                strings[25] to build,
                strings[6] to result,
                strings[54] to if (manuallyInstalled) strings[4] else strings[53]
            )
        )
    }

    fun reportToolUpgradeFinished(tool: String, fromBuild: String, toBuild: String, result: String) {
        service.sendEvent(
            PerformanceTelemetryGroup.TOOL_ACTION_GROUP.groupId,
            strings[11],
            toJsonObject(
                strings[3] to tool,
                strings[6] to result,
                strings[71] to fromBuild,
                strings[36] to toBuild
            )
        )
    }

    /**
     * The event name comes from the caller rather than the table, so any string becomes an event
     * in the extension usage group; action and protocol are included only when non-null.
     */
    fun reportExtensionUsage(host: String, event: String, protocol: String?, action: String?, isSuccessful: Boolean) {
        val builder = JsonObjectBuilder()

        builder.put(strings[45], host)
        builder.put(strings[16], if (isSuccessful) strings[4] else strings[53])

        if (action != null) {
            builder.put(strings[47], toJsonElement(action))
        }
        if (protocol != null) {
            builder.put(strings[1], toJsonElement(protocol))
        }

        val jsonObject = builder.build()
        service.sendEvent(
            PerformanceTelemetryGroup.EXTENSION_USAGE_GROUP.groupId,
            event,
            jsonObject
        )
    }

    /**
     * Passes the list straight to the reporter; payload building happens there.
     */
    fun reportLocalEntries(localEntries: List<LocalEntry>) {
        service.reportLocalEntries(localEntries)
    }

    fun reportProjectEntries(projectEntries: List<ProjectEntry>) {
        service.reportProjects(projectEntries)
    }

    /**
     * Group and name pass through unchanged, so callers can send events outside the predefined
     * groups.
     */
    fun reportEvent(group: String, name: String, data: JsonObject) {
        service.sendEvent(group, name, data)
    }

    /**
     * The argument order is new then old, matching onSettingsChanged; swapping them would report
     * the change in reverse.
     */
    fun reportSettingsChanged(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
        service.onSettingsChanged(newSettings, oldSettings)
    }

    companion object {
        /**
         * Decoded once when the companion is initialized; every index used in this class relies on
         * the table's fixed order and size of 73.
         */
        private val strings = buildStrings()

        // Decodes the string table: chunks are length-prefixed, the first table uses key 10, the second key 13.
        private fun buildStrings(): Array<String> {
            // count is not bounds-checked, so the two tables together must yield at most 73 chunks
            // or the store throws.
            val strings = Array(73) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 7
            var index = -1
            // Each pass decodes one chunk with key 10 and then reads the next chunk's length from
            // the character just after it.
            outer@ while (true) {
                var key = 10
                index++
                var chunk = encoded.substring(index, index + chunkLength)
                var secondTable = false
                while (true) {
                    val decoded = decodeString(key, toXorChars(chunk))
                    strings[count++] = decoded
                    index += chunkLength
                    // In the second table, the inner loop keeps reading length-prefixed chunks
                    // until index passes the end, which ends both loops.
                    if (secondTable) {
                        if (index < length) {
                            chunkLength = encoded[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        // When the first table runs out, index and length are reset for the second
                        // table, with a first chunk length of 4, and the key switches to 13.
                        if (index < length) {
                            chunkLength = encoded[index].code
                            continue@outer
                        }
                        encoded = ""
                        length = encoded.length
                        chunkLength = 4
                        index = -1
                    }
                    key = 13
                    index++
                    chunk = encoded.substring(index, index + chunkLength)
                    secondTable = true
                }
            }
            return strings
        }

        /**
         * Arrays of two or more characters are returned unchanged, and only a single character is
         * XORed with 0x2B first.
         */
        private fun toXorChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                chars[0] = (0x2B xor chars[0].code).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every 7
         * positions, so the same chunk decodes differently under key 10 and key 13. intern() makes
         * equal decoded strings share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 43
                    1 -> 3
                    2 -> 111
                    3 -> 68
                    4 -> 60
                    5 -> 113
                    else -> 43
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


}
