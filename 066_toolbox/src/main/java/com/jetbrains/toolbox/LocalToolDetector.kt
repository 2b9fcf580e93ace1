/*
 * Collects installed tools that fit one feed entry. findToolsFor reads the major build number and
 * settings key from the entry. It keeps detected items whose major version and architecture line
 * up with an installed runtime. It then calls collectTools four times, and each call appends items
 * built by createDetectedItem for executables that exist under matching runtimes. The combined
 * list is marked pinned when the entry's info is pinned. findSingleFile and substituteHive are
 * standalone helpers, and all fixed text comes from STRINGS, which the companion init block fills
 * once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.ItemInfo
import com.jetbrains.toolbox.serialization.ItemRequest
import com.jetbrains.toolbox.serialization.LocalItem
import com.jetbrains.toolbox.serialization.OperatingSystem
import java.io.File
import org.tinylog.kotlin.Logger

class LocalToolDetector private constructor() {
    /**
     * Get a list of detected installed tools that are compatible with the
     * given feed entry.
     *
     * @param localDetectedFeed The detected items to search.
     * @param localEntry The feed entry of interest.
     * @return The matching items, or an empty list when nothing can be matched.
     */
    fun findToolsFor(localDetectedFeed: List<InstalledItem>, localEntry: LocalItem): List<InstalledItem> {
        // An entry without provides yields an empty list before any runtime lookup.
        if (localEntry.feedEntry.descriptor.provides == null) {
            return listOf<InstalledItem>()
        }
        // Only the text before the first dot counts: build "17.0.1" gives 17, while an empty or
        // non-numeric head such as "x.1" returns an empty list.
        val completionBitness = localEntry.descriptorDetails.buildVersion.split('.').first().toIntOrNull() ?: return listOf()
        // A null info or null settings key also ends with an empty list; otherwise the key is
        // compared with runtime architectures below.
        val hive = getSettingsKey(localEntry.info) ?: return listOf()
        // Read once into a local so all five passes below search the same list.
        val javaList = installedTools
        val compatibleList = ArrayList<InstalledItem>()
        // keep detected items that have a matching installed runtime
        for (completionItem in localDetectedFeed) {
            if (JbrItems.isJbsdkItem(completionItem.displayName) && JbrItems.jbsdkItemVendor(completionItem) == hive) {
                // A detected item whose version head is not a number is skipped rather than ending
                // the search.
                val completionVersion = completionItem.version.split('.').first().toIntOrNull() ?: continue
                // With architecture "a" and key "k" the expected arch is "_ak"; without an
                // architecture it is just "k".
                val maybeSuffix = JbrItems.getArchitecture(completionItem)?.let { "_$it$hive" } ?: hive
                // A runtime matches when its vendor is a fixed prefix followed by the item's major
                // version and its arch and bitness equal the values above; the bitness is the
                // entry's major build number.
                val match = javaList.any { jt -> jt.vendor == STRINGS[2] + completionVersion && jt.arch == maybeSuffix && jt.bitness == completionBitness }
                if (match) {
                    compatibleList.add(completionItem)
                }
            }
        }
        // Each call appends to compatibleList, so the order of these calls fixes the order of the
        // result after the items kept above.
        collectTools(
            javaList,
            completionBitness,
            hive,
            STRINGS[29],
            listOf(STRINGS[30]),
            localEntry.descriptorDetails,
            compatibleList
        )
        collectTools(
            javaList,
            completionBitness,
            hive,
            STRINGS[12],
            listOf(STRINGS[28], STRINGS[5]),
            localEntry.descriptorDetails,
            compatibleList
        )
        collectTools(
            javaList,
            completionBitness,
            hive,
            STRINGS[33],
            listOf(STRINGS[18]),
            localEntry.descriptorDetails,
            compatibleList
        )
        collectTools(
            javaList,
            completionBitness,
            hive,
            STRINGS[15],
            listOf(STRINGS[34]),
            localEntry.descriptorDetails,
            compatibleList
        )
        val suggestions = localEntry.feedEntry.descriptor.toJsonMap(true).toMutableMap()
        JsonCodec.put(suggestions, STRINGS[31], true)
        JsonCodec.put(suggestions, STRINGS[6], STRINGS[16])
        val rebuildSdkItems = JsonCodec.asMap(suggestions[STRINGS[23]]).toMutableMap()
        JsonCodec.put(rebuildSdkItems, STRINGS[7], STRINGS[36] + hive)
        JsonCodec.put(suggestions, STRINGS[9], rebuildSdkItems)
        val channelEntry = localEntry.info
        // Comparing with true means a null info leaves the items unpinned.
        val rebuiltFeed = if (channelEntry?.pinned == true) {
            // mark detected tools as pinned
            compatibleList.map {
                it.copyWithPinned(true)
            }
        } else {
            compatibleList
        }
        return rebuiltFeed
    }

    /**
     * Returns null when either the info or its settingsKey is null.
     */
    fun getSettingsKey(channel_settings: ItemInfo?): String? {
        return channel_settings?.settingsKey?.value
    }

    /**
     * The file name fills versionName and reference, the title fills requestedVersion and dataDir,
     * and the version and build come from the caller; the request uses Windows, Copy, an empty
     * string and size 0L.
     */
    private fun createDetectedItem(toolPath: File, version: String?, build: String?, title: String): InstalledItem {
        val sdkEntry =
            Defaults2(
                versionName = toolPath.name,
                requestedVersion = title,
                versionCode = version,
                dataDir = title,
                versionDocUri = FileUtils.getExeDataUrl(toolPath),
                buildVersion = build,
                provides = ItemRequest(
                    OperatingSystem.Windows,
                    ArchiveType.Copy,
                    "",
                    0L,
                    reference = toolPath.name
                )
            )
        return InstalledItem.createFromItem(
            sdkEntry,
            toolPath.parent,
            DetectedChannel(true, toolPath, toolPath.name, STRINGS[32], false),
            null,
            title
        )
    }

    /**
     * @param tools the installed runtimes to search.
     * @param wave the bitness the runtime must have.
     * @param hive the architecture the runtime must have.
     * @param toolName the vendor name the runtime must have; also used as the title of created items.
     * @param exeNames the relative paths of the executables to look for.
     * @param rootItem the descriptor whose version and build are copied to created items.
     * @param toolsList the list of installed items that will be populated.
     */
    private fun collectTools(
        tools: List<JavaRuntimeInfo>,
        wave: Int,
        hive: String,
        toolName: String,
        exeNames: List<String>,
        rootItem: Defaults2,
        toolsList: MutableList<InstalledItem>
    ) {
        for (albumJbrInfo in tools) {
            // All three of vendor, bitness and arch must match; each matching runtime contributes
            // its own items.
            if (albumJbrInfo.vendor == toolName && albumJbrInfo.bitness == wave &&
                albumJbrInfo.arch == hive) {
                for (subPath in exeNames) {
                    // Each relative path is resolved under the runtime's file and skipped if
                    // absent, so one runtime adds between zero and exeNames.size items.
                    FileUtils.resolveFile(albumJbrInfo.file, subPath)
                        .takeIf { it.exists() }?.let { exeFile ->
                            val sdkItem = createDetectedItem(exeFile, rootItem.versionCode, rootItem.buildVersion, toolName)
                            toolsList.add(sdkItem)
                        }
                }
                // Logged for every matching runtime, even when no executable was found.
                Logger.b("${STRINGS[3]}$toolName${STRINGS[8]}$wave${STRINGS[27]}$hive${STRINGS[11]}${albumJbrInfo.file}${STRINGS[25]}${exeNames.joinToString()}${STRINGS[24]}")
            }
        }
    }

    /**
     * Requires exactly one matching file: a null listing fails through error, and zero or several
     * matches fail check, with the latter message naming every match.
     */
    fun findSingleFile(installPath: File): File {
        val files = installPath.listFiles(SuffixFileFilter2) ?: error(STRINGS[14] + installPath)
        check(files.isNotEmpty()) { STRINGS[0] + installPath }
        check(files.size <= 1) { STRINGS[1] + installPath + STRINGS[26] + files.joinToString { it.name } }
        return files.first()
    }

    fun substituteHive(user_provided_args: List<String>, hive: String): List<String> {
        // Every occurrence of a fixed placeholder in each argument is replaced by hive, producing
        // a new list.
        return user_provided_args.map { it.replace(STRINGS[22], hive) }
    }

    companion object {
        /**
         * Indexes used above go up to 36 of the 38 entries.
         */
        private val STRINGS: Array<String>

        init {
            // decodes the string table in two parts with different keys
            val strings = Array(38) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\u001b'.code
            var pos = -1
            var key = 74
            var secondPart = false
            // Each pass reads chunk characters after pos, and the character following them gives
            // the next length; when the first data runs out, the second part is read with its own
            // first length and key, and the loop ends after that.
            while (true) {
                pos++
                strings[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunk = 6
                pos = -1
                key = 121
            }
            STRINGS = strings
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character record gets an extra xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position and is combined with the key,
                // so equal characters at different offsets map differently.
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 109
                    2 -> 62
                    3 -> 31
                    4 -> 86
                    5 -> 69
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance of the resulting text.
            return String(chars).intern()
        }
    }
}
