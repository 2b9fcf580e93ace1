/*
 * Matches tools installed next to a local feed entry against that entry's major build number and
 * channel id, and wraps them as InstalledItem objects. filterLocalTools keeps already-detected
 * items whose installation record agrees, then calls collectMatchingTools for four tool names,
 * which probes matching installation folders for executables and builds an item for each one
 * through createItem. Every lookup key and message comes from a string table that the companion's
 * init fills once, and members read it by index. findUniqueFile and substituteHive are separate
 * helpers that use the same table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.IconSetting
import com.jetbrains.toolbox.model.LocalItem
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageType

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so every member is reached through the companion.
 */
class ToolDetector private constructor() {

    companion object {

        /**
         * Holds 38 entries, in order across both blocks, and is only read by fixed index.
         */
        private val strings: Array<String>

        init {
            // Decodes two packed blocks of length-prefixed chunks, each with its own key
            val decoded = arrayOfNulls<String>(38)
            var index = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = '\u0012'.code
            var key = 47
            var position = -1
            var secondBlock = false
            while (true) {
                position++
                decoded[index++] = decode(key, unmask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                // While characters remain, the character just after a chunk gives the length of
                // the next one.
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                // This runs only once: after the first block ends, decoding restarts at position
                // -1 on the second block with key 25. After the second block, the loop ends.
                if (secondBlock) break
                secondBlock = true
                packed = ""
                packedLength = packed.length
                chunkLength = '\b'.code
                key = 25
                position = -1
            }
            // The cast assumes that both blocks together filled every one of the 38 slots.
            strings = decoded as Array<String>
        }

        /**
         * Returns an empty list when the descriptor has no tool info, when the build's first
         * dotted part is not an integer, or when the channel id is missing. For example, build
         * "223.8214.52" gives wave 223.
         */
        fun filterLocalTools(localDetectedFeed: List<InstalledItem>, localEntry: LocalItem): List<InstalledItem> {
            if (localEntry.source.descriptor.toolInfo == null) return listOf()
            val wave = localEntry.feedItem.build.split('.').first().toIntOrNull() ?: return listOf()
            val hive = getChannelName(localEntry.channelSettings) ?: return listOf()
            val installationsDirectory = InstallationScanner.installations
            val tools = mutableListOf<InstalledItem>()
    
            for (item in localDetectedFeed) {
                if (FeedKeys.isSupported(item.name)) {
                    val itemHive = FeedKeys.hiveOf(item)
                    if (itemHive == hive) {
                        // The item's location is reduced to its leading integer the same way as
                        // the build; items where this fails are skipped.
                        val location = item.location.split('.').first().toIntOrNull() ?: continue
                        val suffix = FeedKeys.suffixOf(item)
                        // When a suffix exists, the key becomes "_" + suffix + hive. For example,
                        // suffix "X" and hive "abc" give "_Xabc".
                        val hiveKey = if (suffix != null) "_${suffix}${hive}" else hive
                        // The item is kept only if an installation entry has the prefixed name,
                        // this hive key, and the same wave.
                        if (installationsDirectory.any { it.name == "${strings[24]}$location" && it.location == hiveKey && it.count == wave }) {
                            tools.add(item)
                        }
                    }
                }
            }
    
            // Each call appends to tools. The second call tries two executable names, so one
            // folder can add two items.
            collectMatchingTools(installationsDirectory, wave, hive, strings[31], listOf(strings[12]), localEntry.feedItem, tools)
            collectMatchingTools(installationsDirectory, wave, hive, strings[28], listOf(strings[13], strings[22]), localEntry.feedItem, tools)
            collectMatchingTools(installationsDirectory, wave, hive, strings[36], listOf(strings[33]), localEntry.feedItem, tools)
            collectMatchingTools(installationsDirectory, wave, hive, strings[18], listOf(strings[0]), localEntry.feedItem, tools)
    
            val jsonObject = localEntry.source.descriptor.toJsonMap(true).toMutableMap()
            JsonUtils.putValue(jsonObject, strings[1], true)
            JsonUtils.putValue(jsonObject, strings[17], strings[4])
    
            val eventParameters = JsonUtils.toObjectMap(jsonObject[strings[14]]).toMutableMap()
            JsonUtils.putValue(eventParameters, strings[37], strings[29] + hive)
            JsonUtils.putValue(jsonObject, strings[15], eventParameters)
    
            val channelSettings = localEntry.channelSettings
            // silent == true is also false when channelSettings is null, so the list is returned
            // unchanged in that case.
            return if (channelSettings?.silent == true) {
                tools.map { it.withSilent(true) }
            } else {
                tools
            }
        }
    
        /**
         * A null return here makes filterLocalTools give an empty list.
         */
        fun getChannelName(channel_settings: ChannelSettings?): String? {
            return channel_settings?.channelId?.value
        }
    
        /**
         * An entry matches only when name, count and location equal toolName, wave and hive
         * exactly, with no suffix prefix on the hive as in the loop above. Each executable that
         * exists adds one item. The log line is written for every matching entry, even when none
         * of its executables exist.
         */
        private fun collectMatchingTools(
            tools: List<FileEntry>,
            wave: Int,
            hive: String,
            toolName: String,
            exeNames: List<String>,
            rootItem: FeedItem2,
            toolsList: MutableList<InstalledItem>
        ) {
            for (item in tools) {
                if (item.name == toolName && item.count == wave && item.location == hive) {
                    for (exeName in exeNames) {
                        val toolPath = FileUtils2.resolveChild(item.file, exeName)
                        if (toolPath.exists()) {
                            toolsList.add(createItem(toolPath, rootItem.version, rootItem.build, toolName))
                        }
                    }
                    Logger.b("${strings[3]}$toolName${strings[30]}$wave${strings[23]}$hive${strings[10]}${item.file}${strings[7]}${exeNames.joinToString()}${strings[21]}")
                }
            }
        }

        /**
         * Uses the executable's file name as both the id and the build number of the channel, and
         * the caller's title as name and display name. Version and build come from the root feed
         * item, and the installation directory is the executable's parent.
         */
        private fun createItem(toolPath: File, version: String, build: String, title: String): InstalledItem {
            return InstalledItem.factory.createItemWithTitle(
                FeedItem2(
                    id = toolPath.name,
                    name = title,
                    displayName = title,
                    icon = FileUtils2.exeToDataUri(toolPath),
                    version = version,
                    build = build,
                    iconSetting = IconSetting(
                        OperatingSystem.Windows,
                        PackageType.Copy,
                        toolPath = "",
                        exeSize = 0L,
                        toolExeName = toolPath.name
                    )
                ),
                toolPath.parent,
                Channel(
                    isToolInstalled = true,
                    exeFile = toolPath,
                    buildNumber = toolPath.name,
                    version = strings[6],
                    isWizard = false
                ),
                null,
                title
            )
        }

        /**
         * listFiles returns null when the path is not a directory or cannot be read. error throws
         * IllegalStateException in each failure case, and a successful call returns exactly one
         * file.
         */
        fun findUniqueFile(installPath: File): File {
            val files = installPath.listFiles(HiddenFileFilter)
            return when {
                files == null -> error(strings[35] + installPath)
                files.isEmpty() -> error(strings[32] + installPath)
                files.size > 1 -> error(strings[19] + installPath + strings[8] + files.joinToString { fileOrDir -> fileOrDir.name })
                else -> files.single()
            }
        }

        /**
         * Replaces every occurrence of the placeholder entry with hive in each argument and keeps
         * the argument order. Arguments without the placeholder pass through unchanged.
         */
        fun substituteHive(user_provided_args: List<String>, hive: String): List<String> {
            return user_provided_args.map { arg ->
                arg.replace(strings[27], hive)
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks are XORed with 0x48 before decode; longer chunks are
            // returned as they are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // This is the same cycling scheme as in the filter but with a different mask
                // table. For example, with key 47, index 3 uses mask 53, so the character is XORed
                // with 47 xor 53 = 26.
                val mask = when (i % 7) {
                    0 -> 108
                    1 -> 32
                    2 -> 108
                    3 -> 53
                    4 -> 12
                    5 -> 61
                    else -> 72
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
