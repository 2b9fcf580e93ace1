/*
 * Finds the locally installed items that match a product feed state. findMatchingTools keeps the
 * detected suite items whose settings key and configured install match. It then appends, through
 * collectTools, items for the tool executables that exist under the configured install
 * directories, and buildToolItem builds each of those. All literal text comes from a companion
 * string table decoded from two blobs. findInstallFile and replaceHiveInArgs are separate helpers
 * that use the same table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileOperation
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageDescriptor
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ProductFeedState
import com.jetbrains.toolbox.model.ToolDescriptor
import org.tinylog.kotlin.Logger
import java.io.File

class ToolLocator private constructor(){
    private companion object {
        // Each blob holds length-prefixed chunks, decoded with the key paired with that blob
        val strings: Array<String> = run {
            val result = arrayOfNulls<String>(38)
            var index = 0
            // The blobs are decoded in order into one shared array. The entries from the second
            // blob therefore follow those from the first, and each blob has its own first chunk
            // length and key.
            for ((blob, firstLength, key) in listOf(Triple("", 13, 100), Triple("", 15, 68))) {
                var length = firstLength
                var pos = -1
                while (true) {
                    // This skips the length character that comes before each chunk. On the first
                    // chunk it only turns -1 into 0.
                    pos++
                    result[index++] = decodeString(key, blob.substring(pos, pos + length).toXorChars())
                    pos += length
                    if (pos >= blob.length) break
                    length = blob[pos].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
        private fun decodeString(n: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                // The mask is key XOR a position value cycling every 7 characters. With the first
                // blob's key of 100, position 0 uses 100 xor 39 = 67.
                chars[i] = (c.code xor (n xor when (i % 7) {
                    0 -> 39
                    1 -> 10
                    2 -> 50
                    3 -> 20
                    4 -> 36
                    5 -> 60
                    else -> 69
                })).toChar()
            }
            return String(chars).intern()
        }
        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // A single-character chunk is also XORed with 0x45 before the positional mask.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x45).toChar()
            return chars
        }
    }
    /**
     * Builds an AppItem for a tool executable found on disk.
     */
    private fun buildToolItem(toolPath: File, version: String?, build: String?, title: String?): AppItem {
        // The descriptor uses a Windows copy package with an empty url and zero size. Its name and
        // directory are both the file name, and the fingerprint comes from FileUtils.fpr.
        val item = PluginDescriptor(
                    name = toolPath.name,
                    version = version,
                    build = build,
                    marketing = title,
                    featureVersion = title,
                    fingerprint = FileUtils.fpr(toolPath),
                    pkg = PackageDescriptor(
                        os = OperatingSystem.Windows,
                        operation = FileOperation.Copy,
                        url = "",
                        size = 0L,
                        directory = toolPath.name
                    )
                )

        return AppItem.FACTORY.createItem(
            parent = toolPath.parent,
            item = item,
            installLocation = InstallLocation(true, toolPath, toolPath.name, strings[27], false),
            channelSettings = null,
            marketing = title
        )
    }

    /**
     * Adds an item for every existing executable of the matching configured tool.
     */
    private fun collectTools(
        toolsFromConf: List<ToolCandidate>,
        build: Int,
        uuid: String,
        toolName: String,
        subdirs: List<String>,
        rootItem: PluginDescriptor,
        output: MutableList<AppItem>
    ) {
        for (conf in toolsFromConf) {
            // A configured install counts only if its name, size and hash equal the tool name, the
            // major build number and the settings key.
            if (conf.name != toolName || conf.size != build || conf.hash != uuid) continue
            for (subdir in subdirs) {
                val f = FileUtils.resolveFile(conf.file, subdir)
                // Subdirectories that do not exist are skipped without notice. The log line below
                // is still written once for each matching configuration.
                if (f.exists()) {
                    output.add(buildToolItem(f, rootItem.version, rootItem.build, toolName))
                }
            }
            Logger.b("${strings[17]}${toolName}${strings[15]}${build}${strings[28]}${uuid}${strings[29]}${conf.file}${strings[3]}${subdirs.joinToString()}${strings[11]}")
        }
    }

    /**
     * Compute the list of local items that represent matching tools.
     */
    fun findMatchingTools(localDetectedFeed: List<AppItem>, localEntry: ProductFeedState): List<AppItem> {
        if (localEntry.currentItem.item.marketing == null) {
            return emptyList()
        }

        // Only the major part of the build is used, so "231.9011.34" gives 231. A first segment
        // that is not numeric makes the whole result empty.
        val build = localEntry.currentBuild.build.split('.').first()
            .toIntOrNull() ?: return emptyList()

        // With no launcher key, no settings key can be matched, so nothing is returned.
        val uuid = getSettingsKey(localEntry.channelSettings) ?: return emptyList()

        val toolsFromConf = ToolNames.listInstalls()

        val localItems = localDetectedFeed
            .filter { SuiteMatcher.isSuite(it.name) && SuiteMatcher.settingsKey(it) == uuid }
            .mapNotNullTo(mutableListOf<AppItem>()) { suiteItem ->
                val sourceBuildNumber = suiteItem.path.split('.').first().toIntOrNull()
                        ?: return@mapNotNullTo null

                val featureVersion = SuiteMatcher.featureVersion(suiteItem)
                // When a feature version exists, it is prefixed to the key. For example, feature
                // version "2" and key "abc" give "_2abc".
                val modifiedUuid = if (featureVersion != null) "_${featureVersion}${uuid}" else uuid
                val matchingTool = toolsFromConf.any { tool -> tool.name == "${strings[35]}${sourceBuildNumber}" && tool.hash == modifiedUuid && tool.size == build }
                if (matchingTool) suiteItem else null
            }

        // These calls append to localItems in this order, so matching suite items come first,
        // followed by the tool items grouped by call.
        collectTools(toolsFromConf, build, uuid, strings[9], listOf(strings[0]), localEntry.currentBuild, localItems)
        collectTools(toolsFromConf, build, uuid, strings[33], listOf(strings[21], strings[12]), localEntry.currentBuild, localItems)
        collectTools(toolsFromConf, build, uuid, strings[22], listOf(strings[26]), localEntry.currentBuild, localItems)
        collectTools(toolsFromConf, build, uuid, strings[19], listOf(strings[23]), localEntry.currentBuild, localItems)

        val javaScheme = localEntry.currentItem.item.toJson(true).toMutableMap()

        javaScheme.putBoolean(strings[2], true)

        javaScheme.putString(strings[1], strings[7])

        val channelSettings = javaScheme[strings[4]].toObjectMap().toMutableMap()

        channelSettings.putString(strings[34], "${strings[37]}$uuid")

        javaScheme.putObject(strings[13], channelSettings)

        // The administrator flag is copied onto every item only when the channel settings ask for
        // it. Otherwise the list is returned unchanged.
        return if (localEntry.channelSettings?.isRunAsAdministrator == true) localItems.map { it.copyWithFlag(isRunAsAdministrator = true) }
        else
            localItems
    }

    /**
     * Returns the key of the channel's launcher, if available.
     */
    fun getSettingsKey(channel_settings: ToolDescriptor?): String? {
        // The result is null if the channel settings, their launcher or the launcher's key is
        // null.
        return channel_settings?.launcher?.key
    }

    /**
     * Finds the single file in installPath accepted by SuffixFileFilter2.
     *
     * Fails if the directory can't be listed, holds no such file or holds several.
     */
    fun findInstallFile(installPath: File): File {
        // listFiles returns null when the path is not a listable directory. error then throws
        // IllegalStateException with the path in its message.
        val installs = installPath.listFiles(SuffixFileFilter2) ?: error("${strings[25]}$installPath")

        if (installs.isEmpty()) {
            error("${strings[14]}$installPath")
        }

        if (installs.size > 1) {
            error("${strings[30]}$installPath${strings[16]}${installs.joinToString { it.path }}")
        }

        // At this point there is exactly one match, so single() returns it.
        return installs.single()
    }

    /**
     * Replaces every occurrence of a table string in each argument with hive. The match is
     * case-sensitive, and the order and count of the arguments stay the same.
     */
    fun replaceHiveInArgs(user_provided_args: List<String>, hive: String): List<String> {
        return user_provided_args.map { it.replace(strings[10], hive, false) }
    }
}
