package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.OsType
import com.jetbrains.toolbox.serialization.PackageDescriptor
import com.jetbrains.toolbox.serialization.PackageType
import com.jetbrains.toolbox.serialization.UpdateStateTracker
import org.tinylog.b.VX
import java.io.File

internal class ToolLocator private constructor() {
    companion object {
        // String table, stored as two encoded blobs that are decoded with their own keys.
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val result = arrayOfNulls<String>(38)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 8
            var offset = -1
            var key = 37
            var onSecondBlob = false
            while (true) {
                offset++
                result[count++] = decodeChunk(key, prepareChunk(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (onSecondBlob) {
                    break
                }
                onSecondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 3
                offset = -1
                key = 105
            }
            result as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 31
                    2 -> 66
                    3 -> 36
                    4 -> 110
                    5 -> 28
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun createToolItem(
        toolPath: File,
        version: String,
        build: String,
        title: String
    ): InstalledItem {
        return InstalledItem.factory.createItemWithTitle(
            itemData = AppManifest(
                codeName = toolPath.name,
                title = title,
                displayName = title,
                executableSignature = toolPath.signature,
                version = version,
                build = build,
                packageDescriptor = PackageDescriptor(
                    os = OsType.Windows,
                    type = PackageType.Copy,
                    url = "",
                    size = 0L,
                    fileName = toolPath.name
                )
            ),
            itemPath = toolPath.parent,
            channelData = ChannelDescriptor(
                true,
                toolPath,
                toolPath.name,
                STRINGS[20],
                false
            ),
            parentItem = null,
            displayName = title
        )
    }

    private fun collectMatchingTools(
        tools: List<DetectedTool>,
        wave: Int,
        hive: String,
        toolName: String,
        exeNames: List<String>,
        rootItem: AppManifest,
        toolsList: MutableList<InstalledItem>
    ) {
        tools.forEach { detectedTool ->
            if (detectedTool.name == toolName && detectedTool.wave == wave && detectedTool.hive == hive) {
                exeNames.forEach { name ->
                    val path = detectedTool.directory.resolveChild(name)
                    if (path.exists()) {
                        toolsList.add(
                            createToolItem(
                                toolPath = path,
                                version = rootItem.version,
                                build = rootItem.build,
                                title = toolName
                            )
                        )
                    }
                }
                VX.j.c(
                    STRINGS[17] + toolName + STRINGS[4] + wave +
                            STRINGS[28] + hive + STRINGS[27] +
                            detectedTool.directory + STRINGS[35] + exeNames.joinToString() + STRINGS[32]
                )
            }
        }
    }

    fun findItemsForEntry(
        localDetectedFeed: List<InstalledItem>,
        localEntry: UpdateStateTracker
    ): List<InstalledItem> {
        return mutableListOf<InstalledItem>().apply {
            if (localEntry.currentItem.item.extra == null) {
                return emptyList()
            }

            val parentVersionInt =
                localEntry.currentVersion.build.split('.').first().toIntOrNull() ?: return emptyList()
            val filter = getChannelName(localEntry.channelSettings) ?: return emptyList()

            val itemsParentVersions = ItemLoader.loadEntries()

            localDetectedFeed
                .filter { ItemNaming.isSupported(it.itemName) }
                .filter { ItemNaming.keyOf(it) == filter }
                .forEach { deviceInfo ->
                    val deviceVersionInt =
                        deviceInfo.itemVersion.split('.').first().toIntOrNull() ?: return@forEach
                    val hive = ItemNaming.prefixOf(deviceInfo)
                        ?.let { "_$it$filter" }
                        ?: filter

                    if (itemsParentVersions.any {
                            it.wave == parentVersionInt &&
                                    it.name == "${STRINGS[33]}$deviceVersionInt" &&
                                    it.hive == hive
                        }) {
                        add(deviceInfo)
                    }
                }

            collectMatchingTools(
                tools = itemsParentVersions,
                wave = parentVersionInt,
                hive = filter,
                toolName = STRINGS[1],
                exeNames = listOf(STRINGS[19]),
                rootItem = localEntry.currentVersion,
                toolsList = this
            )
            collectMatchingTools(
                tools = itemsParentVersions,
                wave = parentVersionInt,
                hive = filter,
                toolName = STRINGS[5],
                exeNames = listOf(
                    STRINGS[9],
                    STRINGS[6]
                ),
                rootItem = localEntry.currentVersion,
                toolsList = this
            )
            collectMatchingTools(
                tools = itemsParentVersions,
                wave = parentVersionInt,
                hive = filter,
                toolName = STRINGS[31],
                exeNames = listOf(
                    STRINGS[21]
                ),
                rootItem = localEntry.currentVersion,
                toolsList = this
            )
            collectMatchingTools(
                tools = itemsParentVersions,
                wave = parentVersionInt,
                hive = filter,
                toolName = STRINGS[0],
                exeNames = listOf(
                    STRINGS[2]
                ),
                rootItem = localEntry.currentVersion,
                toolsList = this
            )

            val parentEntryFinal = localEntry.currentItem.item
                .toJson(true)
                .toMutableMap()
            parentEntryFinal.putBoolean(STRINGS[29], true)
            parentEntryFinal.putString(STRINGS[18], STRINGS[14])

            val newExtra =
                parentEntryFinal[STRINGS[26]].asObjectOrEmpty()
                    .toMutableMap()

            newExtra.putString(STRINGS[37], STRINGS[23] + filter)
            parentEntryFinal.putJsonObject(STRINGS[16], newExtra)

            return if (localEntry.channelSettings?.enabled == true) map { it.copyWithFlag(true) } else this
        }
    }

    fun getChannelName(channelSettings: ChannelInfo?) = channelSettings?.build?.name

    fun findSingleInstaller(installPath: File): File {
        val files = installPath.listFiles(ExecutableNameFilter)
            ?: error("${STRINGS[25]}$installPath")
        check(files.isNotEmpty()) {
            "${STRINGS[13]}$installPath"
        }
        check(files.size == 1) {
            "${STRINGS[34]}$installPath${STRINGS[36]}${files.joinToString { it.canonicalPath }}"
        }
        return files.single()
    }

    fun applyHive(userProvidedArgs: List<String>, hive: String): List<String> {
        return userProvidedArgs.map {
            it.replace(
                oldValue = STRINGS[7],
                newValue = hive
            )
        }
    }
}
