/*
 * Records usage and update statistics by forwarding every call to one MetricsReporter, which the
 * init block builds from a directory and a file under statisticsLocation. Most event methods build
 * a JSON payload whose keys and fixed values come from the companion's strings table, then send it
 * through reportCounter under a group name taken from PerfGroup. The init block also subscribes to
 * settings changes and storage transitions, so events are reported without callers asking. The
 * strings table is filled once, by the companion's init, and every method that reads it depends on
 * that.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LocalItem
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StatisticsReporter(deviceId:String, settingsManager:SettingsManager,
    progressManager:Notifier, storageManager : LicenseStore, statisticsLocation: File =
        File(AppContext.getInstance().dataDirPath, strings[42]))
{

    /**
     * Has no initializer; the init block assigns it. Every public method goes through this one
     * instance.
     */
    private val statistics : MetricsReporter;
    /**
     * Both flags are passed straight through to the reporter's performance logging.
     */
    fun flushData(cpuOnly: Boolean = false, onQuit: Boolean = false) {
        statistics.logPerformance (cpuOnly, onQuit)
    }
    fun reportCountersAndStates(counters : List<String>, states : List<String>) {
        statistics.sendInitialEvents(counters, states)
    }
    /**
     * Pending events are always flushed first; shutdown runs only when send is true, so with false
     * the reporter stays usable.
     */
    fun finishSession(send : Boolean) {
        statistics.flushEvents();
        if(send)
        {
            statistics.shutdown()
        }
    }

    /**
     * Returns the reporter's dataPath, read fresh on each access.
     */
    val sessionId : String
        get() = statistics.dataPath



    fun startPerformanceGroup()
    {
        statistics.reportCounter(PerfGroup.PERFORMANCE_GROUP.eventName(), strings[47])
    }
    fun endPerformanceGroup()
    {
        statistics.reportCounter(PerfGroup.PERFORMANCE_GROUP.eventName(), strings[48])

    }

    fun reportToolUpdate (tool : String, fromBuild : String, toBuild : String)
    {
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[41],
            jsonObjectOf(   strings[61] to tool, strings[27] to fromBuild, strings[26] to toBuild));
    }
    /**
     * result and patch are added to the payload only when non-null, so absent values leave out the
     * key rather than writing a JSON null. Each Boolean becomes one of two table strings (57 for
     * true, 72 for false).
     */
    fun reportUpdateStage(stage : String, id : String, tool : String, fromBuild : String, toBuild : String, result : String? = null, isUpdateAll : Boolean = false, isAutoUpdate : Boolean = false, patch : String? = null)
    {
        val data = buildJsonObject {
            put(strings[56], id)
            put(strings[61], tool)
            put(strings[25], stage)
            put(strings[37], fromBuild)
            put(strings[50], toBuild)
            put(strings[6], if(isUpdateAll) strings[57]  else strings[72])
            put(strings[7], if(isAutoUpdate) strings[57]  else strings[72])
            if (result != null) put(strings[30], jsonPrimitiveOf(result))
            if (patch != null) put(strings[69], jsonPrimitiveOf(patch))
        }
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[21], data);
    }

    /**
     * Uses its own key for result (entry 3), not entry 30 used by the stage methods, and different
     * keys for the old and new builds.
     */
    fun reportUpdateResult(stage : String, id : String, tool : String, oldBuild : String, newBuild : String, isUpdateAll : Boolean, result : String? = null)
    {
        val data = buildJsonObject {
            put(strings[56], id)
            put(strings[61], tool)
            put(strings[25], stage)
            put(strings[60], oldBuild)
            put(strings[33], newBuild)
            put(strings[18], if(isUpdateAll) strings[57]  else strings[72])
            if (result != null) put(strings[3], jsonPrimitiveOf(result))
        }
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[38], data);
    }
    /**
     * The tool name and the from-build value are fixed table entries rather than parameters; only
     * the target build comes from the caller.
     */
    fun reportAutoUpdateStage(stage : String, id : String, build : String, result : String? = null, isAutoUpdate : Boolean = false)
    {
        val data = buildJsonObject {
            put(strings[56], id)
            put(strings[61], strings[70])
            put(strings[25], stage)
            put(strings[54], if(isAutoUpdate) strings[57]  else strings[72])
            put(strings[37], strings[53])
            put(strings[50], build)
            if (result != null) put(strings[30], jsonPrimitiveOf(result))
        }
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[58], data);
    }


    /**
     * Unlike the stage methods, result is required here and is stored under key 10.
     */
    fun reportToolUpgradeResult(tool : String, fromBuild : String, toBuild : String, result : String)
    {
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[35],
            jsonObjectOf(   strings[61] to tool, strings[10] to result, strings[37] to fromBuild  , strings[50] to toBuild));
    }
    fun reportToolUpdateStart(stage : String, id : String, tool : String, fromBuild : String, toBuild : String, result : String? = null)
    {
        val data = buildJsonObject {
            put(strings[56], id)
            put(strings[61], tool)
            put(strings[25], stage)
            put(strings[37], fromBuild)
            put(strings[50], toBuild)
            if (result != null) put(strings[30], jsonPrimitiveOf(result))
        }
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[19], data);
    }
    fun reportToolBuildStage(stage : String, id : String, tool : String, build : String, result : String? = null)
    {
        val data = buildJsonObject {
            put(strings[56], id)
            put(strings[61], tool)
            put(strings[25], stage)
            put(strings[46], build)
            if (result != null) put(strings[30], jsonPrimitiveOf(result))
        }
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[9], data);
    }
    /**
     * The tool is keyed by entry 1 rather than 61, and manuallyInstalled maps to entries 36 or 8
     * instead of the 57/72 pair.
     */
    fun reportToolInstall(tool : String, build : String, result : String, manuallyInstalled : Boolean)
    {
        statistics.reportCounter(PerfGroup.TOOL_ACTION_GROUP.eventName(), strings[13],
            jsonObjectOf(   strings[1] to tool, strings[46] to build, strings[10] to result, strings[2] to  (if(manuallyInstalled) strings[36] else strings[8])));
    }

    /**
     * The only method with a caller-given event name sent under the extension-usage group;
     * protocol and action are written only when non-null.
     */
    fun reportExtensionUsage(host : String, eventName : String, protocol : String?, action : String?, isSuccessful: Boolean)
    {
        val data = buildJsonObject {
            put(strings[66], host)
            put(strings[39], if(isSuccessful) strings[57]  else strings[72])
            if (action != null) put(strings[67], jsonPrimitiveOf(action))
            if (protocol != null) put(strings[23], jsonPrimitiveOf(protocol))
        }
        statistics.reportCounter(PerfGroup.EXTENSION_USAGE_GROUP.eventName(), eventName, data);
    }


    fun reportLocalEntries(localEntries : List<LocalItem>)
    {
        statistics.reportLocalEntries(localEntries);
    }
    fun reportProjectEntries(projectEntries : List<ProjectEntry>)
    {
        statistics.reportProjectEntries(projectEntries);
    }
    /**
     * Sends the caller's group, name and payload unchanged, with no table lookups.
     */
    fun sendEvent(group : String, eventName : String, data: JsonObject)
    {
        statistics.reportCounter(group, eventName, data);
    }

    fun reportSettingsChange(newSettings: ToolboxSettings, oldSettings: ToolboxSettings) {
        statistics.reportSettingsChanges(newSettings, oldSettings);
    }

    init {
        // The directory must exist before the paths below are resolved and canonicalized.
        statisticsLocation.mkdirs()
        val statisticsDir = FileUtils.resolveFile(statisticsLocation, strings[43])
        val statisticsFile = FileUtils.resolveFile(statisticsLocation, strings[24])
        statistics = MetricsReporter(deviceId, statisticsDir.getCanonicalPath(), statisticsFile.getCanonicalPath(), progressManager, settingsManager, storageManager)

        // The new settings are read from settingsManager at the moment of the change, while the
        // listener receives only the old ones.
        settingsManager.settingsChanges.subscribe { oldSettings -> statistics.reportSettingsChanges(settingsManager.settings, oldSettings) }
        // Each storage transition flushes queued events.
        storageManager.transitions.subscribe { statistics.flushEvents() }
    }

    companion object {

        private val strings: Array<String>

        /**
         * Only a one-character string is altered: its character is XORed with 107. Longer strings
         * come back as plain character arrays.
         */
        private fun toCharBuffer(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (107 xor chars[0].toInt()).toChar()
            return chars
        }

        /**
         * Each character is XORed with key xor k, where k cycles through seven values by index mod
         * 7, so positions 0 and 7 use the same mask. The result is interned.
         */
        private fun decryptString(key: Int, buffer: CharArray): String {
            for (i in buffer.indices) {
                val k: Int = if (i % 7 == 0) 44 else if (i % 7 == 1) 112 else if (i % 7 == 2) 54 else if (i % 7 == 3) 92 else if (i % 7 == 4) 42 else if (i % 7 == 5) 125 else 107
                buffer[i] = (buffer[i].toInt() xor (key xor k)).toChar()
            }
            return String(buffer).intern()
        }

        ///region Encrypted strings
        //
        // Encrypted lines: 73
        init {
            // Fills all 73 slots in order, then publishes the array to strings.
            @Suppress("UNCHECKED_CAST")
            val builder: Array<String> = arrayOfNulls<String>(73) as Array<String>
            var i = 0
            var s = ""
            var length = s.length
            // The first chunk has a fixed length; every later length is read from the character
            // that follows the previous chunk.
            var chunkLength = 5
            var j = -1
            var k = 115
            var secondPart = false
            ++j
            var element = s.substring(j, j + chunkLength)
            // Each chunk is followed by the length of the next one; a second block uses another key
            while (true) {
                // Example: with j = 0 and chunkLength 5 the chunk covers 0 to 4, j becomes 5, s[5]
                // gives the next length, and ++j starts the next chunk at 6.
                builder[i++] = decryptString(k, toCharBuffer(element))
                j += chunkLength
                if (j < length) {
                    chunkLength = s[j].code
                } else if (secondPart) {
                    break
                } else {
                    // When the first block runs out, the loop switches once to a second block with
                    // a starting length of 8 and key 110. Running out of that block ends the loop.
                    s = ""
                    length = s.length
                    chunkLength = 8
                    j = -1
                    k = 110
                    secondPart = true
                }
                ++j
                element = s.substring(j, j + chunkLength)
            }
            strings=builder
        }

        //
        ///endregion
    }


}
