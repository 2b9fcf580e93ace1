package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

/**
 * Everything related to copying, merging, removing and applying user settings.
 */
class ToolSettingsMerger private constructor() {
    private companion object {
        /**
         * Message and option name table, decoded once when the class is loaded.
         * The encoded data is split into parts, each prefixed by its length.
         */
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = run {
            val strings = arrayOfNulls<String>(41)
            var index = 0
            var data = ""
            var dataLength = data.length
            var partLength = '\u0011'.code
            var position = -1
            var key = 105
            var lastPart = false
            while (true) {
                position++
                strings[index++] = decode(key, prepare(data.substring(position, position + partLength)))
                position += partLength
                if (position < dataLength) {
                    partLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                dataLength = data.length
                partLength = '='.code
                position = -1
                key = 12
                lastPart = true
            }
            strings as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 33
                    2 -> 81
                    3 -> 106
                    4 -> 113
                    5 -> 36
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Copies a backup of settings from an old version tool if such exists or falls back on the locally installed tool's data directory.
     * The settings are then applied to the new one.
     *
     * @param appItem - the new tool item
     * @param prevItem - null if this is the first installation of the tool otherwise it is and old version we are updating from
     */
    fun copyFromPrevious(appItem: AppItem, prevItem: AppItem?) {
        val backupDir = appItem.backupDir
        if (backupDir.isDirectory.not()) {
            val foundSource = findSettingsSource(appItem, prevItem)
            if (foundSource != null) {
                Files.createDirectory(backupDir.toPath())
                FileUtils.copyRecursively(foundSource, backupDir)
            }
        }
        val local = appItem.tempFile
        if (backupDir.isDirectory) {
            local.useFile(FileConsumer(backupDir))
        } else {
            local.useFile(ExecutableSetter)
        }
        applySettings(appItem)
    }

    /**
     * Returns the first existing directory among the previous item's backup and the local tool's data directory.
     */
    private fun findSettingsSource(appItem: AppItem, prevItem: AppItem?): File? {
        val existingBackup = prevItem?.backupDir
        val localDataDir = appItem.source.localTool?.dataDir
        return listOfNotNull(existingBackup, localDataDir).firstOrNull { it.isDirectory }?.apply {
            W7.i.b("${decodedStrings[35]}$this")
        }
    }

    /**
     * Drops from the tool file the lines that came from the current defaults but are gone from the reference,
     * adds the reference lines that are new, keeps a custom header and a few options, then syncs the result.
     */
    fun mergeSettingsFiles(toolPropertiesFile: File, currentToolPropertiesRaw: String, referencePropertiesRaw: String) {
        val toolPropertiesText = toolPropertiesFile.readText(Platform.charset)
        val toolProperties = PropertiesFile.parser.loadText(toolPropertiesText)

        val currentToolRequiredProperties =
            currentToolPropertiesRaw.lines().map(String::trim).filter(String::isNotBlank)
        val currentToolProperties = PropertiesFile.parser.loadText(currentToolPropertiesRaw)
        val referenceRequiredProperties =
            referencePropertiesRaw.lines().map(String::trim).filter(String::isNotBlank)

        val currentToolDiff = toolPropertiesText.lines().filterNot {
            it.isNotBlank() && it.trim() in currentToolRequiredProperties && it.trim() !in referenceRequiredProperties
        }

        val merged = PropertiesFile.parser.fromLines(currentToolDiff)

        merged.merge(
            PropertiesFile.parser.fromLines(
                referenceRequiredProperties.filter { it.trim() !in currentToolRequiredProperties }
            )
        )

        val toolHeader = toolProperties.headerValue
        if (toolHeader != null && toolHeader != (currentToolProperties.headerValue ?: "")) {
            merged.addFirstLine(toolHeader)
        }

        listOf(
            decodedStrings[10],
            decodedStrings[28],
            decodedStrings[0],
            decodedStrings[15]
        ).forEach { property ->
            val existingValue = toolProperties.getOption(property)

            if (existingValue != null) {
                merged.setOption(property, existingValue)
            }
        }

        merged.saveTo(toolPropertiesFile)
        syncSettings(toolPropertiesFile, referencePropertiesRaw)
    }

    fun removeSettings(targetFile: File, names: List<String>) {
        val propertiesFile = PropertiesFile.parser.loadFile(targetFile)
        names.forEach { name -> propertiesFile.removeMatching(name) }
        propertiesFile.saveTo(targetFile)
    }

    fun applySettings(appItem: AppItem, restartedAfterCrash: Boolean = false) {
        val localSource = appItem.source.localTool!!
        val downloadedTempFile = appItem.tempFile
        val names = localSource.names
        removeSettings(downloadedTempFile, names)
        syncSettings(downloadedTempFile, localSource.label, restartedAfterCrash)
    }

    /**
     * Fixes the header, a required option and options pointing to missing temporary paths in the tool file,
     * saving it when something changed or when saving is forced.
     */
    fun syncSettings(toolPropertiesFile: File, referencePropertiesRaw: String, restartedAfterCrash: Boolean = false) {
        if (!toolPropertiesFile.exists()) {
            W7.i.d("${decodedStrings[6]}$toolPropertiesFile")
            return
        }
        val referenceProperties = PropertiesFile.parser.loadText(referencePropertiesRaw)
        val toolProperties = PropertiesFile.parser.loadFile(toolPropertiesFile)
        val referenceHeader = referenceProperties.headerValue

        val requiredSize = referenceProperties.sizeInMb

        if (referenceHeader == null || requiredSize == null) {
            W7.i.d("${decodedStrings[20]}$toolPropertiesFile")
            return
        }
        var incorrectSettings = restartedAfterCrash
        val currentSize = toolProperties.sizeInMb

        if (currentSize == null) {
            W7.i.c("${decodedStrings[9]}$toolPropertiesFile${decodedStrings[31]}${referenceHeader}")
            toolProperties.addFirstLine(referenceHeader)
            incorrectSettings = true
        } else if (currentSize < requiredSize) {
            W7.i.c("${decodedStrings[37]}$currentSize${decodedStrings[25]}$requiredSize${decodedStrings[38]}$referenceHeader${decodedStrings[5]}$toolPropertiesFile")
            toolProperties.addFirstLine(referenceHeader)
            incorrectSettings = true
        }
        if (toolProperties.getOption(decodedStrings[23]) != decodedStrings[1]) {
            W7.i.b("${decodedStrings[34]}$toolPropertiesFile")
            toolProperties.setOption(decodedStrings[24], decodedStrings[30])
            incorrectSettings = true
        }
        val systemTempPath = AppPaths.tempDir.canonicalPath

        listOf(decodedStrings[12], decodedStrings[27], decodedStrings[2], decodedStrings[13]).forEach { optionName ->
            val optionValue = toolProperties.getOption(optionName)

            if (optionValue != null) {
                val optionFile = File(optionValue)

                if (!optionFile.exists() && optionFile.canonicalPath.startsWith(systemTempPath)) {
                    W7.i.a("$optionName=${optionFile.canonicalPath}${decodedStrings[39]}")
                    toolProperties.removeOption(optionName)
                    incorrectSettings = true
                }
            }
        }

        if (incorrectSettings) {
            W7.i.b("${decodedStrings[32]}$toolPropertiesFile")
            toolProperties.saveTo(toolPropertiesFile)
        }
    }

    fun writeSettings(appItem: AppItem) {
        val referenceRaw =
            appItem.source.localTool!!.label

        val localFile = appItem.tempFile

        W7.i.b("${decodedStrings[17]}${localFile}${decodedStrings[11]}${decodedStrings[26]}${referenceRaw}${decodedStrings[36]}")

        localFile.writeText(referenceRaw, Platform.charset)
        applySettings(appItem)
    }
}
