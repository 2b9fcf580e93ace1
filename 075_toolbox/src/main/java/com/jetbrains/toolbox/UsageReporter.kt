package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class UsageReporter(
    sessionId: String,
    config: Config,
    settingsStore: Settings,
    statisticsDir: File = File(
        AppPaths.getCacheRootAbsolutePath(),
        strings[18]
    )
) {
    /**
     * Single sink for every report call; assigned once in init.
     */
    private val statistics: ObfuscatedSettings


    init {
        // Created before the child paths are resolved so canonicalPath works against an existing
        // directory; the returned flag is not checked, so an already present directory is fine.
        statisticsDir.mkdirs()
        val logFile =
            FileUtils.resolveChild(statisticsDir, strings[69]).canonicalPath
        val statsFile =
            FileUtils.resolveChild(statisticsDir, strings[23]).canonicalPath
        statistics = ObfuscatedSettings(
            sessionId,
            logFile,
            statsFile,
            settingsStore,
            config
        )
        // Registered last so statistics is already assigned if the handler calls back into this
        // instance.
        config.stateListeners.addListener(StateChangeHandler(this, config))
    }


    /**
     * Both flags default to false, so update() with no arguments collects metrics with neither
     * logs nor stats requested.
     */
    fun update(includeLogs: Boolean = false, includeStats: Boolean = false) {
        statistics.collectMetrics(includeLogs, includeStats)
    }

    fun reportLists(events: List<String?>, extensions: List<String?>) {
        statistics.registerEntries(events, extensions)
    }

    /**
     * The log is flushed on every call, and stop runs only after that flush, so pending log output
     * is written before the service stops.
     */
    fun refresh(stopService: Boolean) {
        statistics.flushLog()
        if (stopService) {
            statistics.stop()
        }
    }

    fun getSessionId(): String {
        return statistics.settingsPath
    }

    /**
     * Start and end events share PERFORMANCE_GROUP but use different event names and carry no
     * parameters; callers pair them.
     */
    fun reportPerfStart() {
        statistics.sendValue(
            AnalyticsGroup.PERFORMANCE_GROUP.id,
            strings[57]
        )
    }

    fun reportPerfEnd() {
        statistics.sendValue(
            AnalyticsGroup.PERFORMANCE_GROUP.id,
            strings[11]
        )
    }

    fun reportToolAction(
        product: String,
        toolName: String,
        actionName: String,
    ) {
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[9],
            JsonUtils.objectOf(
                strings[67] to product,
                strings[65] to toolName,
                strings[62] to actionName
            )
        )
    }

    fun reportToolActionFull(
        product: String,
        toolName: String,
        actionName: String,
        activityId: String,
        sourceType: String,
        actionType: String? = null,
        pinned: Boolean = false,
        archived: Boolean = false,
        statsAsString: String? = null,
    ) {
        // Booleans become strings[10] for true and strings[16] for false. Keys are not stable
        // across methods: strings[67] holds actionName here but product in reportToolAction.
        val params: fR = JsonUtils.objectOf(
            strings[39] to toolName,
            strings[67] to actionName,
            strings[59] to product,
            strings[65] to activityId,
            strings[62] to sourceType,
            strings[20] to if (pinned) strings[10] else strings[16],
            strings[42] to if (archived) strings[10] else strings[16]
        )
        // Optional values are added only when non-null, so a null leaves the key out of the event
        // entirely.
        if (actionType != null) {
            params.a(strings[6], JsonUtils.toElement(actionType))
        }
        if (statsAsString != null) {
            params.a(strings[38], JsonUtils.toElement(statsAsString))
        }
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[51],
            params
        )
    }

    fun reportToolActionWithFlag(
        product: String,
        toolName: String,
        actionName: String,
        activityId: String,
        sourceType: String,
        state: Boolean,
        actionType: String? = null,
    ) {
        // The flag uses the same true/false pair as above, while activityId and sourceType sit
        // under strings[71] and strings[26] instead of strings[65] and strings[62].
        val params: fR = JsonUtils.objectOf(
            strings[39] to toolName,
            strings[67] to actionName,
            strings[59] to product,
            strings[71] to activityId,
            strings[26] to sourceType,
            strings[17] to if (state) strings[10] else strings[16]
        )
        if (actionType != null) {
            params.a(strings[6], JsonUtils.toElement(actionType))
        }
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[55],
            params
        )
    }

    fun reportOptionalAction(
        product: String,
        actionName: String,
        toolName: String,
        actionType: String? = null,
        pinned: Boolean = false,
    ) {
        // Two entries carry fixed table values (strings[66], strings[33]) rather than caller
        // arguments, and toolName goes under strings[62].
        val params: fR = JsonUtils.objectOf(
            strings[39] to actionName,
            strings[67] to strings[66],
            strings[59] to product,
            strings[58] to if (pinned) strings[10] else strings[16],
            strings[65] to strings[33],
            strings[62] to toolName
        )
        if (actionType != null) {
            params.a(strings[6], JsonUtils.toElement(actionType))
        }
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[34],
            params
        )
    }

    fun reportActionWithParam(
        product: String,
        endpoint: String,
        actionName: String,
        method: String,
        paramName: String,
        actionType: String? = null,
    ) {
        val params: fR = JsonUtils.objectOf(
            strings[39] to endpoint,
            strings[5] to actionName,
            strings[59] to product,
            strings[13] to method,
            strings[29] to paramName
        )
        if (actionType != null) {
            // The action type key here is strings[40], not strings[6] as in the other methods.
            params.a(strings[40], JsonUtils.toElement(actionType))
        }
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[52],
            params
        )
    }

    fun reportTaggedAction(
        product: String,
        actionName: String,
        toolName: String,
        activityId: String,
        actionType: String? = null,
    ) {
        // activityId is sent under strings[1], the same key reportActionFlag uses for actionName.
        val params: fR = JsonUtils.objectOf(
            strings[39] to actionName,
            strings[67] to toolName,
            strings[59] to product,
            strings[1] to activityId
        )
        if (actionType != null) {
            params.a(strings[6], JsonUtils.toElement(actionType))
        }
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[41],
            params
        )
    }

    fun reportActionFlag(
        product: String,
        actionName: String,
        toolName: String,
        enabled: Boolean,
    ) {
        // This flag uses the strings[27]/strings[19] pair instead of the strings[10]/strings[16]
        // pair used elsewhere.
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[14],
            JsonUtils.objectOf(
                strings[67] to product,
                strings[1] to actionName,
                strings[54] to toolName,
                strings[47] to if (enabled) strings[27] else strings[19]
            )
        )
    }

    fun reportActionTriple(
        product: String,
        actionName: String,
        toolName: String,
        detail: String,
    ) {
        statistics.sendValue(
            AnalyticsGroup.TOOL_ACTION_GROUP.id,
            strings[43],
            JsonUtils.objectOf(
                strings[67] to product,
                strings[54] to detail,
                strings[65] to actionName,
                strings[62] to toolName
            )
        )
    }

    /**
     * Unlike the other report methods, the event name comes from the caller and the group is
     * EXTENSION_USAGE_GROUP; groupName and travel are optional.
     */
    fun reportExtensionUsage(
        extensionId: String,
        eventName: String,
        travel: String?,
        groupName: String?,
        api: Boolean,
    ) {
        val params: fR = JsonUtils.objectOf(
            strings[25] to extensionId,
            strings[35] to if (api) strings[10] else strings[16]
        )
        if (groupName != null) {
            params.a(strings[60], JsonUtils.toElement(groupName))
        }
        if (travel != null) {
            params.a(strings[30], JsonUtils.toElement(travel))
        }
        statistics.sendValue(
            AnalyticsGroup.EXTENSION_USAGE_GROUP.id,
            eventName,
            params
        )
    }

    fun reportEvents(
        observed: List<UpdateState>,
    ) {
        statistics.reportFiles(observed)
    }

    fun reportRecords(
        observed: List<ProjectEntry>,
    ) {
        statistics.reportStates(observed)
    }

    /**
     * The caller picks the group: product is passed as the group id and groupName as the event
     * name.
     */
    fun reportGroup(
        product: String,
        groupName: String,
        attrs: fR,
    ) {
        statistics.sendValue(product, groupName, attrs)
    }

    fun reportPair(
        primary: SettingsStore,
        secondary: SettingsStore,
    ) {
        // Argument order is kept, primary first.
        statistics.syncSettings(primary, secondary)
    }

    companion object {
        // Decodes the packed string table in two passes with different keys.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // 72 slots filled in order by strings_indx; the cast at the end assumes every slot was
            // written.
            val strings = arrayOfNulls<String>(72)
            var strings_indx = 0
            var strings_data = ""
            var strings_len = "".length
            // strings_off is the length of the next entry: 4 for the first entry of the first
            // pass, 11 for the second pass, and then read from the character that follows each
            // entry.
            var strings_off = 4
            var strings_idx = -1
            outer@ while (true) {
                // Key 102 applies throughout the first pass because each continue@outer resets it
                // here; the second pass uses 39.
                var strings_val = 102
                strings_idx++
                var strings_key = strings_data.substring(
                    strings_idx,
                    strings_idx + strings_off
                )
                var `_ix` = -1
                while (true) {
                    val decrypted = decryptString(strings_val, splitChars(strings_key))
                    // `_ix` -1 marks the first pass (else branch) and 0 the second. When the first
                    // data runs out, the indices are reset and control falls through to switch to
                    // key 39.
                    when (`_ix`) {
                        0 -> {
                            strings[strings_indx++] = decrypted
                            strings_idx += strings_off
                            if (strings_idx >= strings_len) {
                                // The second pass ends the whole loop once its index reaches the
                                // data length.
                                break@outer
                            }
                            strings_off = strings_data[strings_idx].code
                        }

                        else -> {
                            strings[strings_indx++] = decrypted
                            // Trace: with strings_off 4 and strings_idx -1, the increment gives 0,
                            // the key spans chars 0..3, the index moves to 4 where the next length
                            // is read, and the next increment skips that length character.
                            strings_idx += strings_off
                            if (strings_idx < strings_len) {
                                strings_off = strings_data[strings_idx].code
                                continue@outer
                            }
                            strings_data = ""
                            strings_len = "".length
                            strings_off = 11
                            strings_idx = -1
                        }
                    }
                    strings_val = 39
                    strings_idx++
                    strings_key = strings_data.substring(
                        strings_idx,
                        strings_idx + strings_off
                    )
                    `_ix` = 0
                }
            }

            strings as Array<String>
        }

        /**
         * Only a one-character entry is changed here, by XOR with 22, before the main decode.
         */
        private fun splitChars(strings_values: String): CharArray {
            val strings_array =
                strings_values.toCharArray()
            if (strings_array.size < 2) {
                strings_array[0] =
                    (strings_array[0].code xor 22).toChar()
            }
            return strings_array
        }

        /**
         * XORs each character in place with strings_key xor a value that cycles on index % 7, then
         * interns the result. Example: index 9 gives 9 % 7 = 2, so the table value is 69, and with
         * key 39 the mask is 39 xor 69 = 98.
         */
        private fun decryptString(
            strings_key: Int,
            strings_value: CharArray,
        ): String {
            var index = 0
            val len = strings_value.size
            while (true) {
                if (len <= index) {
                    return String(strings_value).intern()
                }
                strings_value[index] =
                    (strings_value[index].code xor
                            (strings_key xor when (index % 7) {
                                0 -> 96
                                1 -> 69
                                2 -> 69
                                3 -> 111
                                4 -> 106
                                5 -> 117
                                else -> 22
                            })).toChar()
                ++index
            }
        }
    }
}
