package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.InstallRequest
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.UpdateItemState
import org.tinylog.kotlin.Logger
import java.io.File

class LocalToolDetector private constructor() {

    /** Builds a synthetic feed item anchored to the binary at [toolPath]. */
    private fun toDetectedTool(
        toolPath: File,
        version: String,
        build: String,
        title: String,
    ): FeedItem = FeedItem.createItem(
        toolboxItem = ToolboxItem(
            id = toolPath.name,
            displayName = title,
            displayVersion = title,
            fileFingerprint = FileUtils.getFileFingerprint(toolPath),
            version = version,
            build = build,
            installer = InstallRequest(OperatingSystem.Windows, PackageType.Copy, "", 0L, fileName = toolPath.name),
        ),
        toolPath.parent,
        installationInfo = Channel(true, toolPath, toolPath.name, strings[28], false),
        null,
        toolName = title,
    )

    private fun collectTools(
        tools: List<DetectedTool>,
        wave: Int,
        hive: String,
        toolName: String,
        exeNames: List<String>,
        rootItem: ToolboxItem,
        toolsList: MutableList<FeedItem>,
    ) {
        val matches = tools.filter { it.toolName == toolName && it.wave == wave && it.hive == hive }
        matches.forEach { tool ->
            exeNames.forEach {
                val exeFile = FileUtils.resolveFile(tool.dir, it)
                if (exeFile.exists()) {
                    toolsList.add(
                        toDetectedTool(
                            exeFile,
                            rootItem.version,
                            rootItem.build,
                            toolName,
                        )
                    )
                }
            }
            Logger.b("${strings[30]}$toolName${strings[1]}$wave${strings[36]}$hive${strings[33]}${tool.dir}${strings[26]}${exeNames.joinToString()}${strings[17]}")
        }
    }

    /*
        The flow of this function when listing feed entries:
        1. check if the current item has an installer: if not return no extra feeds
        2. check if wave number can be extracted, return no extra feeds otherwise
        3. check if channelUrl is null: if yes return no extra feeds
        4. scan local feeds for instances on the same channel whose installed tool matches version, hive and wave
        5. collect the associated tools found under the matching installed tools
        6. mark the collected items visible when the channel settings are enabled
     */
    fun filterLocalFeed(localDetectedFeed: List<FeedItem>, localEntry: UpdateItemState): List<FeedItem> {
        // 1. check if the current item has an installer: if not return no extra feeds
        if (localEntry.currentItem.toolboxItem.installer == null) {
            return listOf()
        }

        // 2. check if wave number can be extracted, return no extra feeds otherwise
        val wave = localEntry.currentToolboxItem.build.split('.').first().toIntOrNull() ?: return listOf()

        // 3. check if channelUrl is null: if yes return no extra feeds
        val channelUrl = getChannelUrl(localEntry.channelSettings) ?: return listOf()

        // 4. scanning local feeds
        val installedTools = listInstalledTools()

        val detectedTools = mutableListOf<FeedItem>()
        localDetectedFeed.forEach { item ->
            if (VsInstanceCompanionHolder.isSupportedTool(item.toolId) && VsInstanceCompanionHolder.instanceTag(item) == channelUrl) {
                val versionNumber = item.build.split('.').first().toIntOrNull() ?: return@forEach
                val idSuffix = VsInstanceCompanionHolder.instanceSuffix(item)
                val instanceHive = if (idSuffix != null) "_" + idSuffix + channelUrl else channelUrl
                val matched = installedTools.any { tool ->
                    tool.toolName == strings[22] + versionNumber && tool.hive == instanceHive && tool.wave == wave
                }
                if (matched) {
                    detectedTools.add(item)
                }
            }
        }
        // 5. collect the associated tools
        collectTools(installedTools, wave, channelUrl, strings[12], listOf(strings[2]), localEntry.currentToolboxItem, detectedTools)
        collectTools(installedTools, wave, channelUrl, strings[34], listOf(strings[3], strings[8]), localEntry.currentToolboxItem, detectedTools)
        collectTools(installedTools, wave, channelUrl, strings[25], listOf(strings[13]), localEntry.currentToolboxItem, detectedTools)
        collectTools(installedTools, wave, channelUrl, strings[16], listOf(strings[24]), localEntry.currentToolboxItem, detectedTools)

        // manifest copy with the channel fields overridden
        val manifestJson = localEntry.currentItem.toolboxItem.toJson(true).toMutableMap()
        manifestJson[strings[18]] = true
        manifestJson[strings[7]] = strings[32]
        manifestJson[strings[15]].unwrap().toMutableMap().let {
            it[strings[4]] = strings[20] + channelUrl
            manifestJson[strings[37]] = it
        }

        // 6. mark the collected items visible when the channel settings are enabled
        if (localEntry.channelSettings?.isEnabled == true) {
            return detectedTools.map { tool -> tool.withExtendedVisibility(true) }
        }

        return detectedTools
    }

    fun applyHiveToArgs(
        userProvidedArgs: List<String>,
        hive: String,
    ) =
        userProvidedArgs.map { it.replace(strings[5], hive) }

    fun getChannelUrl(channelSettings: ChannelSettings?) =
        channelSettings?.channelUrl?.url

    fun findInstallerFile(installPath: File): File {
        val vsCandidates = installPath.listFiles(FileNameSuffixFilter)
            ?: error(strings[27] + installPath)
        when {
            vsCandidates.isEmpty() -> error(strings[9] + installPath)
            vsCandidates.size > 1 -> error(strings[31] + installPath + strings[29] + vsCandidates.joinToString { it.name })
        }
        return vsCandidates.first()
    }

    private companion object {
        // Encrypted string table, decoded in two parts with different keys.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(38)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 15
            var offset = -1
            var key = 56
            var secondPart = false
            while (true) {
                offset++
                result[index++] = decrypt(key, prepare(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                } else if (!secondPart) {
                    blob = ""
                    length = blob.length
                    chunkLength = 6
                    offset = -1
                    key = 74
                    secondPart = true
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 23
                    2 -> 120
                    3 -> 6
                    4 -> 89
                    5 -> 28
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
