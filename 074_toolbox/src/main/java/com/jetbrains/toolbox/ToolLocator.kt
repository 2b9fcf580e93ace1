package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.IconFileName
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageFormat

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * Discovers standalone tools that ship next to a product build.
 */
class ToolLocator private constructor() {

    fun findSingleMatch(installPath: File): File {
        val files = installPath.listFiles(ExtensionFilter) ?: error(decodedStrings[18] + installPath)
        check(files.isNotEmpty()) { decodedStrings[5] + installPath }
        check(files.size <= 1) { decodedStrings[32] + installPath + decodedStrings[27] + files.joinToString(transform = FileNameExtractor.instance) }
        return files.first()
    }

    private fun createToolItem(
        toolPath: File,
        version: String,
        build: String,
        title: String
    ): ToolboxItem {
        val feedItem = FeedItem(
            toolPath.name,
            title,
            displayName = title,
            fingerprint = FileCopier.getExecutableFingerprint(toolPath),
            version = version,
            build = build,
            iconFileName = IconFileName(
                OperatingSystem.Windows,
                PackageFormat.Copy,
                "",
                0L,
                fileName = toolPath.name
            )
        )

        return ToolboxItem.create(
            feedItem,
            toolPath.parent,
            Channel(true, toolPath, toolPath.name, decodedStrings[30], false),
            null,
            title
        )
    }

    private fun addMatchingTools(
        tools: List<ArchiveEntry>,
        wave: Int,
        hive: String,
        toolName: String,
        exeNames: List<String>,
        rootItem: FeedItem,
        toolsList: MutableList<ToolboxItem>
    ) {
        for (entry in tools) {
            if (entry.label == toolName && entry.size == wave && entry.tag == hive) {
                for (candidate in exeNames) {
                    val executablePath = FileCopier.resolveChild(entry.file, candidate)
                    if (executablePath.exists()) {
                        toolsList.add(createToolItem(executablePath, rootItem.version, rootItem.build, toolName))
                    }
                }

                Logger.b(decodedStrings[14] + toolName + decodedStrings[17] + wave + decodedStrings[1] + hive + decodedStrings[19] + entry.file + decodedStrings[25] + exeNames.joinToString() + decodedStrings[34])
            }
        }
    }

    fun filterDetectedTools(
        localDetectedFeed: List<ToolboxItem>,
        localEntry: LocalEntry
    ): List<ToolboxItem> {
        if (localEntry.installation.descriptor.toolsInfo == null)
            return emptyList()

        val localBuild = localEntry.rootItem.build.split('.').first().toIntOrNull() ?: return emptyList()
        val channelKey = getChannelKey(localEntry.channelSettings) ?: return emptyList()
        val archiveEntries = AppScanner2.getInstalledApps()

        val candidates = localDetectedFeed.filter { feed ->
            EntryFactory.isSupportedType(feed.productType) && EntryFactory.channelKeyOf(feed) == channelKey
        }

        val nested = candidates.filterTo(ArrayList()) { feed ->
            val candidateBuild = feed.build.split('.').first().toIntOrNull() ?: return@filterTo false

            val tag = EntryFactory.qualifierOf(feed)?.let { "_" + it + channelKey } ?: channelKey
            for (entry: ArchiveEntry in archiveEntries) {
                if (entry.label == decodedStrings[11] + candidateBuild && entry.tag == tag && entry.size == localBuild) {
                    return@filterTo true
                }
            }

            false
        }

        addMatchingTools(
            tools = archiveEntries,
            wave = localBuild,
            hive = channelKey,
            toolName = decodedStrings[35],
            exeNames = listOf(decodedStrings[13]),
            rootItem = localEntry.rootItem,
            toolsList = nested
        )
        addMatchingTools(
            tools = archiveEntries,
            wave = localBuild,
            hive = channelKey,
            toolName = decodedStrings[9],
            exeNames = listOf(decodedStrings[21], decodedStrings[8]),
            rootItem = localEntry.rootItem,
            toolsList = nested
        )
        addMatchingTools(
            tools = archiveEntries,
            wave = localBuild,
            hive = channelKey,
            toolName = decodedStrings[37],
            exeNames = listOf(decodedStrings[10]),
            rootItem = localEntry.rootItem,
            toolsList = nested
        )
        addMatchingTools(
            tools = archiveEntries,
            wave = localBuild,
            hive = channelKey,
            toolName = decodedStrings[3],
            exeNames = listOf(decodedStrings[4]),
            rootItem = localEntry.rootItem,
            toolsList = nested
        )

        val existingMetadata = localEntry.installation.descriptor.toJsonMap(true)

        val metadata = existingMetadata.toMutableMap()
        JsonHelpers.putBoolean(metadata, decodedStrings[31], true)
        JsonHelpers.putString(metadata, decodedStrings[7], decodedStrings[24])
        val packageAttributes = JsonHelpers.asJsonObject(metadata[decodedStrings[15]]).toMutableMap()
        JsonHelpers.putString(packageAttributes, decodedStrings[12], decodedStrings[0] + channelKey)
        JsonHelpers.putObject(metadata, decodedStrings[29], packageAttributes)

        val channelSettings = localEntry.channelSettings
        return if (channelSettings?.isManaged == true) {
            nested.map { it.withManaged(true) }
        } else {
            nested
        }
    }

    fun getChannelKey(channelSettings: ChannelSettings?): String? {
        return channelSettings?.channelInfo?.id
    }

    fun replaceHivePlaceholders(userProvidedArgs: List<String>, hive: String): List<String> {
        return userProvidedArgs.map { it.replace(decodedStrings[26], hive) }
    }

    companion object {
        private val decodedStrings: Array<String> = decodeStrings()

        /** Builds the string table from two length-prefixed encoded chunks. */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(38)
            var index = 0
            var key = 57
            var chunkLength = 6
            var offset = -1
            var chunk: String = ""

            while (true) {
                offset++
                val encoded = chunk.substring(offset, offset + chunkLength)
                result[index++] = decode(key, encoded.toCharArray())
                offset += chunkLength
                if (offset >= chunk.length)
                    break
                chunkLength = chunk[offset].code
            }

            key = 100
            chunk = ""
            chunkLength = 4
            offset = -1
            while (true) {
                offset++
                val encoded = chunk.substring(offset, offset + chunkLength)
                result[index++] = decode(key, encoded.toCharArray())
                offset += chunkLength
                if (offset >= chunk.length)
                    break
                chunkLength = chunk[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(i: Int, stringArr: CharArray): String {
            val stringArray: CharArray = stringArr
            if (stringArray.size < 2) {
                stringArray[0] = (stringArray[0].code xor 0x6B).toChar()
            }
            for (idx in stringArray.indices) {
                val idx3 = idx % 7
                val dec =
                    if (idx3 == 0) 2
                    else if (idx3 == 1) 58
                    else if (idx3 == 2) 23
                    else if (idx3 == 3) 2
                    else if (idx3 == 4) 18
                    else if (idx3 == 5) 26
                    else 107
                stringArray[idx] = (stringArray[idx].code xor (i xor dec)).toChar()
            }
            return String(stringArray).intern()
        }
    }
}
