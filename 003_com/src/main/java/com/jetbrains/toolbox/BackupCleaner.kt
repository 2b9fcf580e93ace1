package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class BackupCleaner private constructor() {
    fun install(selectedResult: AnalysisResult, unselectedResult: AnalysisResult?) {
        val marks = BackupPaths.markerFileOf(selectedResult)
        if (!marks.isDirectory) {
            val source = findSourceDirectory(selectedResult, unselectedResult)
            if (source != null) {
                Files.createDirectory(marks.toPath())
                FileUtils.copyRecursively(source, marks)
            }
        }
        if (marks.isDirectory) {
            BackupPaths.useArchive(BackupPaths.getTempFile(selectedResult), WriteFileEntry(marks))
        } else {
            BackupPaths.useArchive(BackupPaths.getTempFile(selectedResult), ClearAll)
        }

        applyProperties(selectedResult)
    }

    private fun findSourceDirectory(selectedResult: AnalysisResult, unselectedResult: AnalysisResult?): File? {
        val versionDirCandidates = listOfNotNull(
            unselectedResult?.let(BackupPaths::markerFileOf),
            selectedResult.settings.selectedBuild?.configPath
        )

        val versionDir = versionDirCandidates.find { directory -> directory.isDirectory }

        return if (versionDir != null) {
            W7.i.b(strings[29] + versionDir)
            versionDir
        } else {
            null
        }
    }

    fun mergeProperties(
        currentVersionProperties: File,
        oldVersionData: String, newVersionData: String
    ) {

        val newLines = currentVersionProperties.readText(FeatureFlags.PlatformInfo.charset)

        val current = PropertiesFile.parseText(newLines)

        val oldNames = oldVersionData.lines().map { it.trim() }.filter { it.isNotBlank() }

        val old = PropertiesFile.parseText(oldVersionData)

        val newNames = newVersionData.lines().map { it.trim() }.filter { it.isNotBlank() }

        val sets = PropertiesFile.fromLines(
            newLines.lines()
                .filterNot { it.isNotBlank() && it.trim() in oldNames && it.trim() !in newNames }
        )

        sets.mergeFrom(PropertiesFile.fromLines(newNames.filter { it.trim() !in oldNames }))

        val header = current.header
        if (header != null && header != (old.header ?: "")) {
            sets.header = header
        }

        for (name in listOf(strings[37], strings[4], strings[20], strings[35])) {
            val value = current.getValue(name)
            if (value != null) {
                sets.setValue(name, value)
            }
        }
        sets.save(currentVersionProperties)
        reconcileProperties(currentVersionProperties, newVersionData)
    }

    fun removeProperties(currentVersionProperties: File, unusedNames: List<String>) {

        val current = PropertiesFile.loadFile(currentVersionProperties)

        unusedNames.forEach { current.removeLinesStartingWith(it) }

        current.save(currentVersionProperties)
    }

    fun applyProperties(installation: AnalysisResult, skipIfNotPresent: Boolean = false) {
        val selected = installation.settings.selectedBuild!!

        val configProperties = BackupPaths.getTempFile(installation)

        removeProperties(configProperties, selected.itemNames)

        reconcileProperties(configProperties, desired = selected.name, skipIfNotPresent)
    }

    fun reconcileProperties(
        currentVersionProperties: File,
        desired: String,
        skipIfNotPresent: Boolean = false
    ) {
        if (!currentVersionProperties.exists()) {
            W7.i.d(strings[22] + currentVersionProperties)
            return
        }

        val desiredProperties = PropertiesFile.parseText(desired)
        val current = PropertiesFile.loadFile(currentVersionProperties)

        val releaseNeeded = desiredProperties.header
        val patchNeeded = desiredProperties.sizeInMb

        if (releaseNeeded == null || patchNeeded == null) {
            W7.i.d(strings[39] + currentVersionProperties)
            return
        }

        var changed = skipIfNotPresent

        when (val versionPatch = current.sizeInMb) {
            null -> {
                W7.i.c(strings[16] + currentVersionProperties + strings[30] + releaseNeeded)
                current.header = releaseNeeded
                changed = true
            }
            else -> {
                if (versionPatch < patchNeeded) {
                    W7.i.c(strings[0] + versionPatch + strings[15] + patchNeeded + strings[21] + releaseNeeded + strings[10] + currentVersionProperties)
                    current.header = releaseNeeded
                    changed = true
                }
            }
        }

        if (current.getValue(strings[31]) != strings[27]) {
            W7.i.b(strings[28] + currentVersionProperties)
            current.setValue(strings[8], strings[26])
            changed = true
        }

        val workingDir = AppDirectories.instance.workingDir.canonicalPath

        // drop path entries that point to missing locations inside the working directory
        listOf(strings[40], strings[7], strings[32], strings[1])
            .forEach { key ->
                current.getValue(key)?.let(::File)?.let {
                    if (it.exists().not() && it.canonicalPath.startsWith(workingDir)) {
                        W7.i.a(key + '=' + it.canonicalPath + strings[2])
                        current.removeValue(key)
                        changed = true
                    }
                }
            }

        if (changed) {
            W7.i.b(strings[14] + currentVersionProperties)
            current.save(currentVersionProperties)
        }
    }

    fun writeVersionFile(result: AnalysisResult) {
        val selected = result.settings.selectedBuild!!

        val versionFile = BackupPaths.getTempFile(result)

        val versionString = selected.name
        W7.i.b(strings[19] + versionFile + strings[23] + strings[18] + versionString + strings[24])
        versionFile.writeText(versionString, FeatureFlags.PlatformInfo.charset)
        applyProperties(result)
    }

    companion object {

        private val strings: Array<String> = decodeStrings()

        // Two encoded blobs of length-prefixed chunks, the first keyed with 102, the second with 42.
        private fun decodeStrings(): Array<String> {
            val decryptedStrings = Array(41) { "" }
            var decryptedStringIndex = 0
            var xored = ""
            var xoredLength = xored.length
            var chunkLength = '#'.code
            var chunkStart = -1
            var secondBlob = false
            while (true) {
                val key = if (secondBlob) 42 else 102
                chunkStart++
                decryptedStrings[decryptedStringIndex++] =
                    decodeString(key, swap(xored.substring(chunkStart, chunkStart + chunkLength).toCharArray()))
                chunkStart += chunkLength
                if (chunkStart < xoredLength) {
                    chunkLength = xored[chunkStart].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                xored = ""
                xoredLength = xored.length
                chunkLength = '<'.code
                chunkStart = -1
                secondBlob = true
            }
            return decryptedStrings
        }

        private fun swap(data: CharArray): CharArray {
            if (data.size < 2)
                data[0] = (data[0].code xor 0x6e).toChar()
            return data
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (index in data.indices) {
                val mask = when (index % 7) {
                    0 -> 70
                    1 -> 10
                    2 -> 34
                    3 -> 21
                    4 -> 127
                    5 -> 52
                    else -> 110
                }
                data[index] = (data[index].code xor (key xor mask)).toChar()
            }
            return String(data).intern()
        }
    }
}
