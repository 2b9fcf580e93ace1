/*
 * Matches locally installed tools to a feed entry using the entry's major build number and its
 * channel name. Two sources are combined: already detected tools, filtered against scanned local
 * items, and executables found under the base directories of matching items. Four fixed label and
 * path groups are checked in turn. Pinning follows the entry's administrator setting. A string
 * table decoded at object initialization supplies the labels, paths, log text and error messages.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.AuthInfo
import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.InstallConfig
import com.jetbrains.toolbox.serialization.ToolEntry
import org.tinylog.kotlin.Logger
import java.io.File

object ToolDetector {
    /**
     * Returns an empty list if the sdk setting is null, if the build's first dot-separated part is
     * not an integer, or if no channel name exists. For example, build "231.9011.35" gives
     * splitBuild 231.
     */
    fun findToolsForEntry(localDetectedFeed: List<InstalledTool>, localEntry: FeedState): List<InstalledTool> {
        localEntry.currentItem.settings.sdk ?: return emptyList()
        val splitBuild = localEntry.currentBuild.build.split('.').first().toIntOrNull() ?: return emptyList()
        val channelName = getChannelName(localEntry.channelSettings) ?: return emptyList()

        val items = LocalItemScanner.getItems()

        val resultTools = mutableListOf<InstalledTool>()

        // A detected tool qualifies when some item's label is a fixed prefix plus the tool's major
        // version, its key is the channel name with any hive prefix, and its priority equals the
        // entry's major build.
        localDetectedFeed.forEach { tool ->

            if (Holder.isRider(tool.name) && Holder.getChannelName(tool) == channelName) {
                val toolBuilds =
                    tool.version.split('.').first().toIntOrNull() ?: return@forEach
                // For example, hive "h" and channel "c" give the key "_hc". With no hive, the key
                // is just the channel name.
                val instanceNovelName = Holder.getChannelHive(tool)?.let { "_$it$channelName" } ?: channelName
                if (items.any { it.label == strings[18] + toolBuilds && it.key == instanceNovelName && it.priority == splitBuild })
                    resultTools += tool
            }
        }

        // All passes append to the same resultTools list, so earlier groups come first. An
        // executable can be added once for each matching item that resolves to it.
        collectMatchingTools(
            items,
            splitBuild,
            channelName,
            strings[26],
            listOf(strings[7]),
            localEntry.currentBuild,
            resultTools
        )

        collectMatchingTools(
            items,
            splitBuild,
            channelName,
            strings[2], listOf(strings[12], strings[27]), localEntry.currentBuild, resultTools
        )

        collectMatchingTools(
            items,
            splitBuild,
            channelName,
            strings[28], listOf(strings[29]), localEntry.currentBuild, resultTools
        )

        collectMatchingTools(
            items,
            splitBuild,
            channelName,
            strings[4], listOf(strings[17]), localEntry.currentBuild, resultTools
        )

        localEntry.currentItem.settings.toJsonObject(true).toMutableMap().let {
            it[strings[20]] = true
            it[strings[3]] = strings[15]
            val config = it[strings[13]].asObjectMap().toMutableMap()
            config[strings[34]] = strings[35] + channelName
            it[strings[11]] = config
            // Only an explicit true pins the tools. Null settings or false return the list
            // unchanged.
            if (localEntry.channelSettings?.runAsAdministrator == true) {
                return resultTools.map { it.withPinned(true) }
            } else {
                return resultTools
            }
        }
    }

    /**
     * The executable's file name serves as both manifest path and executable path, and its parent
     * directory is the install location. The label doubles as title and description, with version
     * and build taken from the feed entry.
     */
    private fun buildToolItem(
        toolPath: File,
        version: String,
        build: String,
        title: String
    ): InstalledTool {
        return InstalledTool.FACTORY.createToolFromItem(
            AppDescriptor(
                manifestPath = toolPath.name,
                title = title,
                description = title,
                manifestPatch = FileUtils.getCachedExeDataUri(toolPath),
                toolEntry = ToolEntry(
                    AuthInfo.Windows,
                    ArchiveType.Copy,
                    "",
                    0L,
                    executablePath = toolPath.name
                ),
                version = version,
                build = build,
            ), toolPath.parent, Channel(
                true,
                toolPath,
                toolPath.name,
                strings[1],
                false
            ), null, title
        )
    }

    /**
     * Unlike the detected-tool pass, items match the plain channel name with no hive prefix. Each
     * relative path is resolved against the item's baseDir and is added only if that file exists.
     * The log line is written for every matching item, even when no path existed.
     */
    private fun collectMatchingTools(
        items: List<ItemEntry>,
        splitBuild: Int,
        channelName: String,
        expectedLabel: String,
        executableRelativePaths: List<String>,
        build: AppDescriptor,
        resultTools: MutableList<InstalledTool>
    ) {
        items.forEach { item ->
            if (item.label == expectedLabel && item.priority == splitBuild && item.key == channelName) {
                executableRelativePaths.forEach { relExecutablePath ->
                    val testRiderPath = FileUtils.resolveFile(item.baseDir, relExecutablePath)
                    if (testRiderPath.exists()) {
                        resultTools += buildToolItem(
                            toolPath = testRiderPath, version = build.version, build = build.build,
                            title = expectedLabel
                        )
                    }
                }
                Logger.b("${strings[24]}$expectedLabel${strings[10]}$splitBuild${strings[31]}$channelName${strings[19]}${item.baseDir}${strings[30]}${executableRelativePaths.joinToString()}${strings[37]}")
            }
        }
    }

    /**
     * Null when the settings, their options or the product code is null.
     */
    fun getChannelName(channelSettings: InstallConfig?): String? =
        channelSettings?.options?.productCode

    /**
     * Every check throws IllegalStateException. This happens when the listing returns null, as
     * File.listFiles does for a non-directory or an I/O error, when no file matches, or when more
     * than one matches. With those checks passed, single() cannot fail.
     */
    fun findSingleFile(installPath: File): File {
        val matchingFiles = installPath.listFiles(ExeFilenameFilter)
        check(matchingFiles != null) { "${strings[21]}$installPath" }
        check(matchingFiles.isNotEmpty()) { "${strings[8]}$installPath" }
        check(
            matchingFiles.size <= 1
        ) { "${strings[36]}$installPath${strings[14]}${matchingFiles.joinToString { it.name }}" }
        return matchingFiles.single()
    }

    /**
     * Each occurrence of the placeholder entry in every argument is replaced by hive. The result
     * is a new list, and the input is not changed.
     */
    fun replaceHive(userProvidedArgs: List<String>, hive: String): List<String> =
        userProvidedArgs.map { it.replace(strings[16], hive) }

    private val strings: Array<String> = decodeStrings()

    // The string table is stored as two encoded segments, each a run of length-prefixed entries.
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>(38)
        decodeSegment("", 10, 123, result)
        decodeSegment("", 24, 85, result)
        return result.toTypedArray()
    }

    /**
     * Uses the same length-prefixed layout as in the filter: the first length comes from
     * firstLength, and each later length is the char that follows the previous entry.
     */
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var start = 0
        var length = firstLength
        while (true) {
            out += decode(key, toChars(data.substring(start, start + length)))
            val next = start + length
            if (next >= data.length) return
            length = data[next].code
            start = next + 1
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character entries get an extra XOR with 0x34 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x34).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // For example, index 2 with key 85 uses mask 97, so that char is XORed with 97 XOR 85,
            // which is 52.
            val mask = when (i % 7) {
                0 -> 61
                1 -> 39
                2 -> 97
                3 -> 48
                4 -> 126
                5 -> 90
                else -> 52
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interned so equal decoded entries share one String instance.
        return String(chars).intern()
    }
}
