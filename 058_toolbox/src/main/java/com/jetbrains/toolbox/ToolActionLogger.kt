/*
 * Turns tool, extension and performance activity into telemetry events, passed to a
 * TelemetryManager that the constructor builds from an agent id and two files under a base
 * directory. Most report methods build a JSON object from fixed keys in a private string table,
 * add optional fields only when they are non-null, and call recordEvent with an EventGroup value
 * and an event id. The other methods forward directly to the client for options, lists, flushing,
 * application and project reports and settings sync. The string table is filled once in the
 * companion's static initializer, before any instance exists.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * Reports performance, tool action and extension usage events through [TelemetryManager].
 */
class ToolActionLogger(
    agentId: String,
    stateMgr: StateManager,
    updateMgr: UpdateChecker,
    baseDir: File = File(AppPaths.getConfigDirPath(), strings[71]),
) {

    /**
     * Assigned once in init and used by every method of this class.
     */
    private val client: TelemetryManager

    init {
        // Creates baseDir and any missing parents before the two child paths are resolved; an
        // existing directory is left unchanged.
        baseDir.mkdirs()
        // Both paths are canonical, so relative segments or links in baseDir are resolved before
        // they reach the client.
        val persistPath = FileCopier.resolveChild(baseDir, strings[37]).canonicalPath
        val auditPath = FileCopier.resolveChild(baseDir, strings[61]).canonicalPath
        client = TelemetryManager(
            agentId, persistPath, auditPath, updateMgr, stateMgr,
        )
        // Registered after client is assigned, so a callback into this logger from the listener
        // already sees an initialized client.
        stateMgr.historyFlow.addListener(StateSyncListener(this, stateMgr))
    }

    /**
     * Passes both flags to the client.
     */
    fun applyOptions(enabled: Boolean = false, verbose: Boolean = false) {
        // Both flags default to false, so a bare call passes false, false.
        client.collectStats(enabled, verbose)
    }

    /**
     * Passes both lists to the client.
     *
     * @param keys keys list
     * @param entries entries list
     */
    fun reportLists(keys: List<String>, entries: List<String>) {
        client.migrateLegacyFiles(keys, entries)
    }

    /**
     * Flushes the log and, if [forceReset] is set, starts monitoring again.
     */
    fun refresh(forceReset: Boolean) {
        // The flush runs first, so pending entries are written before monitoring restarts; with
        // forceReset false, only the flush happens.
        client.flushLog()
        if (forceReset) {
            client.startMonitoring()
        }
    }

    /**
     * Returns the client's settings path.
     */
    fun getToken(): String = client.settingsPath

    /** Records a fixed event in the performance group. */
    fun events() {
        client.recordEvent(
            EventGroup.PERFORMANCE_GROUP.value,
            strings[36]
        )
    }

    /** Records another fixed event in the performance group. */
    fun startupEvents() {
        client.recordEvent(
            EventGroup.PERFORMANCE_GROUP.value,
            strings[10]
        )
    }

    /**
     * Reports a tool action execution.
     *
     * @param toolId The identifier of the tool.
     * @param actionId The resolved identifier of the action.
     * @param environment The environment context.
     */
    fun reportToolAction(toolId: String, actionId: String, environment: String) {
        // Builds the JSON inline with exactly three fields and no optional ones.
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value, strings[6],
            JsonHelper.createObject(
                strings[9] to toolId,
                strings[46] to actionId,
                strings[63] to environment
            )
        )
    }

    /**
     * Full tool action report emission.
     */
    fun reportToolActionFull(
        actionId: String,
        env: String,
        toolId: String,
        buildId: String,
        sourceType: String,
        error: String? = null,
        success: Boolean = false,
        hasUpdate: Boolean = false,
        productCode: String? = null
    ) {
        // Booleans are stored as one of two table strings, index 33 for true and 58 for false; for
        // example, success = true and hasUpdate = false store entries 33 and 58 under keys 13 and
        // 12.
        val params = JsonHelper.createObject(
            strings[14] to env,
            strings[9] to toolId,
            strings[51] to actionId,
            strings[46] to buildId,
            strings[63] to sourceType,
            strings[13] to if (success) strings[33] else strings[58],
            strings[12] to if (hasUpdate) strings[33] else strings[58]
        )
        // error and productCode are added only when non-null, so an absent value leaves its key
        // out of the event instead of sending null.
        if (error != null) {
            params.a(strings[27], JsonHelper.toElement(error))
        }
        if (productCode != null) {
            params.a(strings[49], JsonHelper.toElement(productCode))
        }
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[59], params
        )
    }

    /**
     * Full tool action report emission variant 2.
     */
    fun reportToolActionWithFlag(
        actionId: String,
        env: String,
        toolId: String,
        buildId: String,
        sourceType: String,
        success: Boolean,
        error: String? = null
    ) {
        // Uses the same env, tool and action keys as reportToolActionFull, but puts buildId and
        // sourceType under keys 55 and 3 and success under key 64, with no update flag.
        val params = JsonHelper.createObject(
            strings[14] to env,
            strings[9] to toolId,
            strings[51] to actionId,
            strings[55] to buildId,
            strings[3] to sourceType,
            strings[64] to if (success) strings[33] else strings[58]
        )
        if (error != null) {
            params.a(strings[27], JsonHelper.toElement(error))
        }
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[20], params
        )
    }

    /**
     * Full tool action report emission variant 3.
     */
    fun reportToolActionExtra(
        actionId: String,
        env: String,
        toolId: String,
        buildId: String,
        sourceType: String,
        error: String? = null
    ) {
        // Has no boolean fields, only the five identifiers plus an optional error.
        val params = JsonHelper.createObject(
            strings[14] to env,
            strings[9] to toolId,
            strings[51] to actionId,
            strings[46] to buildId,
            strings[63] to sourceType
        )
        if (error != null) {
            params.a(strings[27], JsonHelper.toElement(error))
        }
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[31], params
        )
    }

    /**
     * Full tool action report emission variant 4.
     */
    fun reportToolActionNamed(
        actionId: String,
        env: String,
        toolId: String,
        buildId: String,
        metadata: String? = null
    ) {
        // buildId goes under key 53 here; metadata, when non-null, uses key 27, the key the other
        // variants use for error.
        val params = JsonHelper.createObject(
            strings[14] to env,
            strings[9] to toolId,
            strings[51] to actionId,
            strings[53] to buildId
        )
        if (metadata != null) {
            params.a(strings[27], JsonHelper.toElement(metadata))
        }
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[43], params
        )
    }

    /**
     * Reports a tool action event.
     */
    fun reportExtensionAction(
        channelId: String,
        actionId: String,
        sourceType: String,
        buildId: String
    ) {
        // channelId is stored under key 9, which the other reports use for toolId, and buildId
        // under key 30.
        val params = JsonHelper.createObject(
            strings[9] to channelId,
            strings[30] to buildId,
            strings[46] to actionId,
            strings[63] to sourceType
        )
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[42], params
        )
    }

    /**
     * Emits a tool action flag and source info.
     */
    fun reportToolActionFlag(
        toolId: String,
        buildId: String,
        channelId: String,
        hasMetadata: Boolean
    ) {
        // hasMetadata is stored as table entry 33 or 58 under key 48; there are no optional
        // fields.
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[69],
            JsonHelper.createObject(
                strings[9] to toolId,
                strings[53] to buildId,
                strings[30] to channelId,
                strings[48] to if (hasMetadata) strings[33] else strings[58]
            )
        )
    }

    /**
     * Reports a tool action event that also carries fixed fields.
     */
    fun reportExtensionUsage(toolId: String, env: String, buildId: String, sourceId: String? = null, hasUpdate: Boolean = false) {
        // Keys 17 and 52 carry fixed table values, toolId goes under key 51, and hasUpdate picks
        // entry 25 or 29, a different true/false pair from the other reports.
        val params = JsonHelper.createObject(
            strings[14] to env,
            strings[17] to strings[28],
            strings[51] to toolId,
            strings[45] to if (hasUpdate) strings[25] else strings[29],
            strings[52] to strings[70],
            strings[38] to buildId
        )
        // sourceId is added under key 15 only when it is non-null.
        if (sourceId != null) {
            params.a(strings[15], JsonHelper.toElement(sourceId))
        }
        client.recordEvent(
            EventGroup.TOOL_ACTION_GROUP.value,
            strings[35], params
        )
    }

    /**
     * Records [eventType] in the extension usage group.
     */
    fun reportExtensionEvent(extensionId: String, eventType: String, extensionVersion: String?, targetVersion: String?, hasUpdate: Boolean) {
        // Uses the extension usage group and a caller-supplied event id; targetVersion is added
        // before extensionVersion, each only when non-null.
        val params = JsonHelper.createObject(
            strings[11] to extensionId,
            strings[18] to if (hasUpdate) strings[33] else strings[58]
        )
        if (targetVersion != null) {
            params.a(strings[24], JsonHelper.toElement(targetVersion))
        }
        if (extensionVersion != null) {
            params.a(strings[21], JsonHelper.toElement(extensionVersion))
        }
        client.recordEvent(
            EventGroup.EXTENSION_USAGE_GROUP.value,
            eventType, params
        )
    }

    /**
     * Passes the versions to the client.
     */
    fun reportMetrics(versions: List<com.jetbrains.toolbox.VersionSelector>) {
        client.reportApplications(versions)
    }

    /**
     * Passes the entries to the client.
     */
    fun reportEvents(events: List<com.jetbrains.toolbox.ProjectEntry>) {
        client.reportProjects(events)
    }

    /** Records an event with the given group, id and data. */
    fun sendEvent(groupId: String, eventId: String, extra: fR) {
        client.recordEvent(groupId, eventId, extra)
    }

    /**
     * Passes both stores to syncSettings in the order given.
     */
    fun reportPair(first: ConfigStore, second: ConfigStore) {
        client.syncSettings(first, second)
    }

    companion object {
        /**
         * Holds 72 decoded entries, indexed 0 to 71; the JSON keys, most event ids, the fixed
         * values and the default baseDir name are all looked up here by position.
         */
        private val strings: Array<String>

        // Decodes the string table in two parts with different keys.
        init {
            val decoded = arrayOfNulls<String>(72)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            // Every later chunk is preceded by a character whose code is its length; the first
            // chunk has no prefix, so its length of 11 is set here.
            var chunkLength = '\u000b'.code
            var position = -1
            // Handles the first part with key 48: it steps past the length character, takes the
            // next chunk and decodes it, and continue@outer comes back here for each further
            // chunk.
            outer@ while (true) {
                var key = 48
                position++
                var chunk = encoded.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    decoded[count++] = decodeString(key, toKeyChars(chunk))
                    position += chunkLength
                    // When text remains, the character at position gives the next chunk's length;
                    // in the first part control goes back to the outer loop, and in the second it
                    // falls through to read the chunk with key 110.
                    if (position < encodedLength) {
                        chunkLength = encoded[position].code
                        if (!secondPart) continue@outer
                    } else if (secondPart) {
                        break@outer
                    } else {
                        encoded = ""
                        encodedLength = encoded.length
                        chunkLength = '\t'.code
                        position = -1
                    }
                    // Chunks of the second part are decoded with key 110 instead of 48.
                    key = 110
                    position++
                    chunk = encoded.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            // The unchecked cast relabels the same array as Array<String> without copying it.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk has its only character XORed with 0x44 before the positional
            // mask is applied; longer chunks pass through unchanged.
            if (chars.size < 2) chars[0] = chars[0].code.xor(0x44).toChar()
            return chars
        }

        private fun decodeString(keySeed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The positional constant repeats every seven characters and is combined with
                // keySeed; for key 48, position 0 XORs the character with 48 xor 18 = 34.
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 36
                    2 -> 23
                    3 -> 55
                    4 -> 67
                    5 -> 47
                    else -> 68
                }
                chars[i] = chars[i].code.xor(keySeed xor mask).toChar()
            }
            // Interning makes equal decoded entries share a single String instance.
            return String(chars).intern()
        }
    }
}
