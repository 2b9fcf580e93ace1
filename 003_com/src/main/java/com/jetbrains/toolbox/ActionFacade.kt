/*
 * Wraps a SystemStatsReporter behind a set of reporting calls. The constructor creates a
 * directory, resolves two canonical file paths inside it, builds the reporter and then registers a
 * listener on the settings transitions. Every public method forwards to that reporter. Most of
 * them first build a parameter object with objectOf, taking keys and values from a shared string
 * table, and pass it to reportEvent under a fixed event group. The table is filled once in the
 * companion object by decoding chunks character by character, before any instance reads its
 * entries.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

public final class ActionFacade {

    /**
     * Assigned once in the constructor and the target of every public method; the facade keeps no
     * other state.
     */
    private val backend: SystemStatsReporter;

    public constructor(sessionId: String, settings: SettingsStore, options: RequestOptions, baseDir: File = File(ToolboxPaths.getLogsPath(), strings[0])) {
        // The directory must exist before the reporter's two files are resolved inside it; the
        // Boolean result of mkdirs is not checked.
        baseDir.mkdirs()
        // The canonical form gives the reporter an absolute path with relative segments resolved.
        val telemetryPath: String = FileUtils2.resolve(baseDir, strings[36]).getCanonicalPath()
        val refreshPath: String = FileUtils2.resolve(baseDir, strings[20]).getCanonicalPath()
        backend = SystemStatsReporter(sessionId, telemetryPath, refreshPath, options, settings)
        // Registered only after backend is assigned, because the listener receives this facade and
        // may call into it once a transition fires.
        settings.getTransitions().register(PairStateListener(this, settings))
    }

    public final fun setFlags(performance: Boolean = false, detailed: Boolean = false) {
        backend.reportPerformance(performance, detailed)
    }

    public final fun setPathLists(paths: List<String>, extraPaths: List<String>) {
        backend.reportInitialFiles(paths, extraPaths)
    }

    /**
     * Pending data is flushed on every call, and start runs only when restart is true, so
     * reload(false) only flushes.
     */
    public final fun reload(restart: Boolean) {
        backend.flush()
        if (restart) {
            backend.start()
        }
    }

    public final fun getState(): String {
        return backend.getStatePath()
    }

    public final fun reportPerformance() {
        // Both performance reports use the same group and differ only in the event name,
        // strings[61] here and strings[18] below.
        backend.reportEvent(EventGroup.PERFORMANCE_GROUP.getValue(), strings[61])
    }

    public final fun reportPerformanceDetail() {
        backend.reportEvent(EventGroup.PERFORMANCE_GROUP.getValue(), strings[18])
    }

    public final fun sendToolAction(tool: String, action: String, path: String) {
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[27], objectOf(strings[63] to tool, strings[24] to action, strings[4] to path))
    }

    public final fun sendToolActionOptions(tool: String, action: String, path: String, target: String, extra: String, detail: String? = null, enabled: Boolean = false, detailed: Boolean = false, note: String? = null) {
        // Each Boolean is sent as one of two table strings, strings[42] for true and strings[2]
        // for false; with enabled = true and detailed = false the two flag keys get strings[42]
        // and strings[2].
        val params: fR = objectOf(strings[59] to action, strings[63] to path, strings[32] to tool, strings[24] to target, strings[4] to extra, strings[56] to (if (enabled) strings[42] else strings[2]), strings[5] to (if (detailed) strings[42] else strings[2]))
        if (detail != null) {
            // Optional arguments reach params only when they are non-null, so a null detail or
            // note adds nothing under strings[26] or strings[55].
            params.a(strings[26], toElement(detail))
        }
        if (note != null) {
            params.a(strings[55], toElement(note))
        }
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[13], params)
    }

    public final fun sendToolActionWithFlag(tool: String, action: String, path: String, target: String, extra: String, enabled: Boolean, detail: String? = null) {
        // Unlike sendToolActionOptions, target and extra go under strings[69] and strings[15], and
        // the flag goes under strings[25].
        val params: fR = objectOf(strings[59] to action, strings[63] to path, strings[32] to tool, strings[69] to target, strings[15] to extra, strings[25] to (if (enabled) strings[42] else strings[2]))
        if (detail != null) {
            params.a(strings[26], toElement(detail))
        }
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[21], params)
    }

    public final fun sendToolActionNamed(tool: String, action: String, path: String, target: String? = null, enabled: Boolean = false) {
        // The strings[63] slot takes the constant strings[66] rather than path, which goes under
        // strings[4]; enabled selects strings[50] or strings[10], a different pair from the other
        // methods.
        val params: fR = objectOf(strings[59] to action, strings[63] to strings[66], strings[32] to tool, strings[41] to (if (enabled) strings[50] else strings[10]), strings[24] to strings[29], strings[4] to path)
        if (target != null) {
            params.a(strings[52], toElement(target))
        }
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[54], params)
    }

    public final fun sendToolActionTitled(tool: String, action: String, path: String, target: String, extra: String, detail: String? = null) {
        val params: fR = objectOf(strings[59] to action, strings[63] to path, strings[32] to tool, strings[24] to target, strings[4] to extra)
        if (detail != null) {
            params.a(strings[26], toElement(detail))
        }
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[9], params)
    }

    public final fun sendToolActionSimple(tool: String, action: String, path: String, target: String, detail: String? = null) {
        val params: fR = objectOf(strings[59] to action, strings[63] to path, strings[32] to tool, strings[8] to target)
        if (detail != null) {
            params.a(strings[26], toElement(detail))
        }
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[35], params)
    }

    public final fun sendToolActionToggle(tool: String, path: String, target: String, enabled: Boolean) {
        // Here tool fills the strings[63] slot that other methods use for path, and the flag goes
        // under strings[57].
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[43], objectOf(strings[63] to tool, strings[8] to path, strings[68] to target, strings[57] to (if (enabled) strings[42] else strings[2])))
    }

    public final fun sendToolActionPair(tool: String, action: String, path: String, target: String) {
        // Uses its own key set, strings[65], [68], [71] and [60], with no flag and no optional
        // entries.
        backend.reportEvent(EventGroup.TOOL_ACTION_GROUP.getValue(), strings[1], objectOf(strings[65] to tool, strings[68] to target, strings[71] to action, strings[60] to path))
    }

    public final fun sendExtensionUsage(extensionId: String, eventName: String, version: String?, source: String?, enabled: Boolean) {
        val params: fR = objectOf(strings[44] to extensionId, strings[49] to (if (enabled) strings[42] else strings[2]))
        if (source != null) {
            params.a(strings[16], toElement(source))
        }
        if (version != null) {
            params.a(strings[28], toElement(version))
        }
        // The event name comes from the caller rather than the table, and the group is fixed to
        // extension usage.
        backend.reportEvent(EventGroup.EXTENSION_USAGE_GROUP.getValue(), eventName, params)
    }

    public final fun submitItems(items: List<ToolChannelState>) {
        backend.reportToolStats(items)
    }

    public final fun submitEvents(events: List<ProjectEntry>) {
        backend.reportStateStats(events)
    }

    /**
     * Passes group, name and data through unchanged, so the caller builds the parameter object.
     */
    public final fun sendAction(group: String, name: String, data: fR) {
        backend.reportEvent(group, name, data)
    }

    public final fun connect(oldSettings: AppSettings, newSettings: AppSettings) {
        backend.reportSettingsChanges(oldSettings, newSettings)
    }

    companion object {
        /**
         * Filled when the companion is initialized, before any instance reads an index in the
         * range 0 to 71.
         */
        private val strings: Array<String> = buildStrings();

        // Decodes the string table from two encoded blocks, each a sequence of length-prefixed chunks.
        @JvmStatic
        private fun buildStrings(): Array<String> {
            val data: Array<String?> = arrayOfNulls<String>(72)
            var index: Int = 0
            var len: Int = -1
            // The seed is combined with each position key; it is 7 for the first block and 24 for
            // the second.
            var seed: Int = 7
            var input: String = ""
            var i: Int = "".length
            // The length of the chunk about to be read: the first one is set here, and each later
            // one is read from the character just before its chunk.
            var op: Int = '\n'.code
            var lastBlock: Boolean = false
            while (true) {
                // Steps past the length character so that the substring begins at the chunk's
                // first character.
                len++
                val outputChars: CharArray = input.substring(len, len + op).toCharArray()
                // A one-character chunk is XORed with 0x52 here and again in the loop below.
                if (outputChars.size < 2) {
                    outputChars[0] = (outputChars[0].code xor 0x52).toChar()
                }
                var mask: Int = 0
                while (mask < outputChars.size) {
                    // Keys repeat every seven positions. Position 8 gives 8 % 7 = 1, so key 70,
                    // and with seed 7 that character is XORed with 7 xor 70 = 65.
                    val key: Int = when (mask % 7) {
                        0 -> 72
                        1 -> 70
                        2 -> 51
                        3 -> 114
                        4 -> 107
                        5 -> 48
                        else -> 82
                    }
                    outputChars[mask] = (outputChars[mask].code xor (seed xor key)).toChar()
                    mask++
                }
                // Interned so that equal table entries share a single instance.
                data[index++] = String(outputChars).intern()
                // Moves len to the length character of the next chunk.
                len += op
                // Input remains in this block, so the next chunk's length is read and the loop
                // continues.
                if (len < i) {
                    op = input[len].code
                    continue
                }
                // Stops after the second block; after the first block the state is reset to decode
                // the second.
                if (lastBlock) {
                    break
                }
                input = ""
                i = "".length
                // The second block starts with a chunk length of 9 and a seed of 24.
                op = '\t'.code
                len = -1
                seed = 24
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return data as Array<String>
        }

    }
}
