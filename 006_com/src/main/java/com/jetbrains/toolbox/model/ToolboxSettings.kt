/*
 * Holds the application's serializable settings: per-project tool choices in a map, two ordered
 * tool lists inside uiSettings, and several path and option groups. Derived properties turn the
 * stored paths into absolute ones using ToolboxPaths, and the mutators change the projects map and
 * the lists in place. The companion object fills a string table once, when the class initializes;
 * toString and the list-selecting key parameters use that table. It also offers three Json
 * configurations for different read and write styles.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.FileUtils2

import java.io.File
import java.time.Instant

/**
 * Every constructor parameter has a default, so a document missing any key still decodes;
 * SerialName gives three properties JSON names that differ from their Kotlin names.
 */
@Serializable
data class ToolboxSettings(
    var options: AppSettings2 = AppSettings2(),
    var enabled: Boolean = true,
    var directory: String? = null,
    @SerialName("channel_rollback_max_history") var maxHistory: Int = 2,
    var uiSettings: Preferences = Preferences(),
    var projects: MutableMap<String, ProjectSettings> = linkedMapOf(),
    var proxy: GeneralSettings = GeneralSettings(),
    @SerialName("shell_scripts") var shellScripts: WindowSettings = WindowSettings(),
    var analytics: LoggingSettings = LoggingSettings(),
    var updateCheck: ProjectConfig = ProjectConfig(),
    var notifications: ViewSettings = ViewSettings(),
    var security: TelemetrySettings = TelemetrySettings(),
    var logging: ShortcutSettings = ShortcutSettings(),
    @SerialName("jetbrains_account") var account: ProxyConfig = ProxyConfig()
) {
    /**
     * A null or empty directory falls back to ToolboxPaths.binDirPath; when the prefix check
     * passes, the first character is dropped and the toolbox home path put in front, so "x/apps"
     * becomes "<home>/apps".
     */
    val resolvedDirectory: String
        get() {
            val raw = directory
            return if (raw.isNullOrEmpty()) ToolboxPaths.binDirPath
            else if (raw.startsWith("")) "${ToolboxPaths.toolboxHome.absolutePath}${raw.substring(1)}"
            else raw
        }

    /**
     * The keys are copied into a new set, so later changes to projects do not show up in the
     * result.
     */
    val validProjectPaths: Set<String>
        get() = projects.filter { it.value.isActive }.keys.toSet()

    /**
     * Entries with an empty timestamp are left out; a timestamp that fails to parse maps to
     * Instant.MIN instead of throwing, so it sorts before every real time.
     */
    val projectTimestamps: Map<String, Instant>
        get() = projects.filter { it.value.timestamp.isNotEmpty() }.mapValues { (_, v) ->
            runCatching { Instant.from(FileUtils2.timestampFormatter.parse(v.timestamp)) }.getOrDefault(Instant.MIN)
        }

    /**
     * Both a missing project and a project whose tool is null give Tool.empty().
     */
    fun findProjectEntry(projectPath: String): Tool {
        return projects[projectPath]
            ?.tool ?: Tool.empty()
    }

    /**
     * Returns one combined position: the primary index, or a secondary index offset by the primary
     * size (3 primary tools, match at secondary 1 gives 4); when nothing matches it returns the
     * total size, one past the end, not -1.
     */
    fun indexOf(applicationId: String, channel: String): Int {
        for (i in uiSettings.primaryTools.indices) {
            val installed = uiSettings.primaryTools[i]
            if (installed.applicationId == applicationId && installed.channel == channel)
                return i
        }
        for (i in uiSettings.secondaryTools.indices) {
            val installed = uiSettings.secondaryTools[i]
            if (installed.applicationId == applicationId && installed.channel == channel)
                return i + uiSettings.primaryTools.size
        }
        return uiSettings.primaryTools.size + uiSettings.secondaryTools.size
    }

    /**
     * The default bin path is stored as null, and resolvedDirectory maps null back to it.
     */
    fun updateDirectory(directory: String) {
        this.directory = if (directory == ToolboxPaths.binDirPath) null else directory
    }

    /**
     * compute creates an entry when none exists and returns it, so the project stays in the map
     * with its new tool.
     */
    fun setChannel(projectPath: String, applicationId: String, channelId: String) {
        projects.compute(projectPath) { _, entry ->
            (entry ?: ProjectSettings()).apply { tool = Tool(applicationId, channelId) }
        }
    }

    /**
     * Uses the same create-if-absent pattern as setChannel, then hands off to
     * ProjectSettings.setFlag.
     */
    fun setFlag(projectPath: String, specialKey: String, value: Boolean) {
        projects.compute(projectPath) { _, entry ->
            (entry ?: ProjectSettings()).apply { setFlag(specialKey, value) }
        }
    }

    /**
     * Only the tool is cleared; the entry and its other fields remain, and an unknown path does
     * nothing.
     */
    fun resetProject(projectPath: String) {
        projects[projectPath]?.tool = null
    }

    fun clearEntries(key: String) {
        // Any key other than the table entry clears the secondary list.
        if (key == strings[1]) uiSettings.primaryTools.clear() else uiSettings.secondaryTools.clear()
    }

    /**
     * Without force a tool is added only to a list that already has entries, so an empty list
     * stays empty; any key other than the default entry selects the secondary list.
     */
    fun addEntry(applicationId: String, channel: String, force: Boolean = false, key: String = strings[37]) {
        val list = if (key == strings[37]) uiSettings.primaryTools else uiSettings.secondaryTools
        if (force || list.size > 0) list.add(Tool(applicationId, channel))
    }

    fun removeEntries(applicationId: String, channel: String, key: String = strings[37]) {
        val list = if (key == strings[37]) uiSettings.primaryTools else uiSettings.secondaryTools
        // Removes every entry that matches the pair, duplicates included.
        list.removeAll { it.applicationId == applicationId && it.channel == channel }
    }

    fun insertEntry(applicationId: String, channel: String, order: Int, key: String = strings[37]) {
        val list = if (key == strings[37]) uiSettings.primaryTools else uiSettings.secondaryTools
        // With size 2, order 2 appends at the end and order 5 falls through to addEntry without
        // force; a negative order makes list.add throw.
        if (list.size >= order) list.add(order, Tool(applicationId, channel))
        else addEntry(applicationId, channel, key = key)
    }

    fun normalizeProjectKeys() {
        // mapKeys keeps the last value when two keys transform to the same key; toMutableMap keeps
        // the insertion order.
        projects = projects.mapKeys { (k, _) -> k.replace("", File.separator) }.toMutableMap()
    }

    /**
     * Resolves like resolvedDirectory, but a null or empty path gives null instead of a fallback.
     */
    val resolvedShellPath: String?
        get() {
            val raw = shellScripts.path
            return when {
                raw.isNullOrEmpty() -> null
                raw.startsWith("") -> "${ToolboxPaths.toolboxHome.absolutePath}${raw.substring(1)}"
                else -> raw
            }
        }

    companion object {
        /**
         * Filled once in init; toString and the default list keys index into it.
         */
        private val strings: Array<String>

        /**
         * Reads each section as consecutive chunks: the first chunk length is given, and after
         * each chunk the next character holds the length of the following chunk. The count carries
         * across both sections into the 57 slots.
         */
        init {
            // Two encoded sections: the first decoded with key 79, the second with key 2.
            val decoded = arrayOfNulls<String>(57)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 9
            var pos = -1
            var key = 79
            var secondSection = false
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                // Each chunk is unmasked, XOR-decoded with the current section key and then
                // stored.
                decoded[count++] = decodeString(key, unmask(chunk))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondSection) break
                secondSection = true
                data = ""
                length = data.length
                chunkLength = 3
                pos = -1
                key = 2
            }
            // The cast relies on all 57 slots having been filled.
            strings = decoded as Array<String>
        }

        /**
         * Only chunks shorter than two characters change, by XOR of the first character with 0x39;
         * longer ones come back as they are.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        /**
         * Changes the given array in place: each character is XORed with key XOR a value from a
         * 7-step cycle, so with key 2 index 0 uses 2 xor 99 = 97 and index 7 repeats it.
         */
        private fun decodeString(key: Int, charArray: CharArray): String {
            for (index in charArray.indices) {
                val xoredKey = when (index % 7) {
                    0 -> 99
                    1 -> 16
                    2 -> 121
                    3 -> 101
                    4 -> 70
                    5 -> 66
                    else -> 57
                }
                charArray[index] = (charArray[index].code xor (key xor xoredKey)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(charArray).intern()
        }

        @JvmStatic
        val primaryJson: Json = Json {
            allowSpecialFloatingPointValues = true
            ignoreUnknownKeys = true
            isLenient = true
        }

        @JvmStatic
        val secondaryJson: Json = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
        }

        @JvmStatic
        val tertiaryJson: Json = Json {
            prettyPrint = false
            isLenient = true
            explicitNulls = false
        }

    }

    /**
     * Puts a table label before each of the fourteen property values, in declaration order.
     */
    override fun toString(): String {
        return "${strings[31]}$options${strings[32]}$enabled${strings[13]}$directory${strings[41]}$maxHistory${strings[44]}$uiSettings${strings[29]}$projects${strings[16]}$proxy${strings[54]}$shellScripts${strings[34]}$analytics${strings[36]}$updateCheck${strings[42]}$notifications${strings[2]}$security${strings[52]}$logging${strings[5]}$account"
    }

    /**
     * Combines all fourteen properties with the usual 31 multiplier; enabled counts as 1 or 0 and
     * a null directory as 0.
     */
    override fun hashCode(): Int {
        var result = options.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + (directory?.hashCode() ?: 0)
        result = 31 * result + maxHistory.hashCode()
        result = 31 * result + uiSettings.hashCode()
        result = 31 * result + projects.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + shellScripts.hashCode()
        result = 31 * result + analytics.hashCode()
        result = 31 * result + updateCheck.hashCode()
        result = 31 * result + notifications.hashCode()
        result = 31 * result + security.hashCode()
        result = 31 * result + logging.hashCode()
        result = 31 * result + account.hashCode()
        return result
    }

    /**
     * Compares the same fourteen properties as hashCode, so equal objects hash alike; projects is
     * compared by map equality, which ignores order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolboxSettings) return false
        return options == other.options &&
                enabled == other.enabled &&
                directory == other.directory &&
                maxHistory == other.maxHistory &&
                uiSettings == other.uiSettings &&
                projects == other.projects &&
                proxy == other.proxy &&
                shellScripts == other.shellScripts &&
                analytics == other.analytics &&
                updateCheck == other.updateCheck &&
                notifications == other.notifications &&
                security == other.security &&
                logging == other.logging &&
                account == other.account
    }
}
