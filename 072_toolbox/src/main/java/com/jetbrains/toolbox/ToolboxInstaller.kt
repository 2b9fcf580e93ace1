/*
 * Keeps a product's settings in step with its defaults. install seeds a staging directory from an
 * update's or product's directory when it is missing, hands it to useArchive, then calls
 * updateSettings. updateSettings removes the product's listed entries and then runs
 * checkAndFixConfig, which compares the saved settings with the parsed defaults and saves only if
 * something changed. writeMergedSettings rebuilds a settings file from its old lines and new
 * defaults, then runs the same check. All messages and property keys come from the strings table
 * filled in init.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W9

object ToolboxInstaller {

    /**
     * Holds 41 decoded entries, each read by a fixed index as a message part or property key.
     */
    private val strings: Array<String>

    /**
     * A one-character input has that character XORed with 81 first; longer inputs come back as
     * plain characters.
     */
    private fun decodeChars(x: String): CharArray {
        val chars = x.toCharArray()
        if (chars.size < 2) {
            chars[0] = chars[0].code.xor(81).toChar()
        }
        return chars
    }

    /**
     * Works in place on the given array. Each character is XORed with the key and with one of
     * seven masks picked by index % 7; for example, index 8 gives 8 % 7 = 1, so mask 33 is used.
     */
    private fun decodeString(key: Int, s: CharArray): String {
        s.forEachIndexed { index, ch ->
            val x = 81
            val m = when (index % 7) {
                0 -> 65
                1 -> 33
                2 -> 60
                3 -> 41
                4 -> 53
                5 -> 82
                else -> x
            }
            s[index] = (ch.code.xor(key).xor(m)).toChar()
        }
        return String(s).intern()
    }

    /**
     * Each table is a run of chunks. The first chunk's length is fixed at 4 or 14, and every later
     * chunk's length is the code of the character just before it.
     */
    init {
        val decoded = arrayOfNulls<String>(41)
        var count = 0
        // first table: length-prefixed chunks, decoded with key 89
        var blob = ""
        var length = blob.length
        var chunkLength = 4
        var pos = -1
        // pos starts at -1 so the increment lands on the chunk start. After a chunk of 4 at 0..3,
        // pos is 4, which holds the next length, and the next pass reads from 5. The loop stops
        // once pos reaches the end of the blob.
        while (true) {
            pos++
            decoded[count++] = decodeString(89, decodeChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= length) break
            chunkLength = blob[pos].code
        }
        // second table: length-prefixed chunks, decoded with key 123
        blob = ""
        length = blob.length
        chunkLength = 14
        pos = -1
        while (true) {
            pos++
            decoded[count++] = decodeString(123, decodeChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= length) break
            chunkLength = blob[pos].code
        }
        // The cast relies on the two tables together filling all 41 slots.
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun install(
        target: AppContext,
        update: AppContext?
    ) {
        val stagingFile = getStagingFile(target)
        // Seeding happens only when no staging directory exists. If neither source directory
        // exists, nothing is created.
        if (!stagingFile.isDirectory) {
            findSourceDir(target, update)?.let {
                // seed the staging directory from the first existing source directory
                Files.createDirectory(stagingFile.toPath())
                FileUtils.copyRecursively(it, stagingFile)
            }
        }
        // This is checked again because seeding may have been skipped, in which case useArchive
        // gets ClearSelectionAction instead of a writer.
        if (stagingFile.isDirectory) {
            useArchive(getBackupFile(target), FileWriter2(stagingFile))
        } else {
            useArchive(getBackupFile(target), ClearSelectionAction)
        }
        updateSettings(target)
    }

    /**
     * An update's staging directory is preferred over the product's devenvPath. The first
     * candidate that is an existing directory wins, and the result is null if neither is.
     */
    private fun findSourceDir(target: AppContext, src: AppContext?): File? =
        listOfNotNull(src?.let { getStagingFile(it) }, target.data.productInfo?.devenvPath)
            .firstOrNull { it.isDirectory }
            ?.also { W9.i.b("${strings[22]}$it") }

    fun checkAndFixConfig(productInstallDir: File, jsonInstalled: String, silent: Boolean = false) {
        if (!productInstallDir.exists()) {
            W9.i.d("${strings[29]}$productInstallDir")
            return
        }
        val installed = SettingsFile.factory.parse(jsonInstalled)
        val resolved = SettingsFile.factory.load(productInstallDir)
        val memoryInstalled = installed.sizeInMb
        val productInstallPath = installed.path
        if (productInstallPath == null || memoryInstalled == null) {
            W9.i.d("${strings[21]}$productInstallDir")
            return
        }
        // When silent is true, the settings are saved even if nothing below changes.
        var changed = silent
        val memoryResolved = resolved.sizeInMb
        if (memoryResolved == null) {
            W9.i.c("${strings[40]}$productInstallDir" +
                    "${strings[37]}$productInstallPath")
            resolved.setPath(productInstallPath)
            changed = true
        } else if (memoryResolved < memoryInstalled) {
            W9.i.c("${strings[33]}$memoryResolved${strings[38]}" +
                    "$memoryInstalled${strings[11]}" +
                    "$productInstallPath${strings[0]}" +
                    "$productInstallDir")
            // For example, if resolved holds 512 and installed holds 1024, the installed path is
            // adopted. An equal or larger value leaves the path alone.
            resolved.setPath(productInstallPath)
            changed = true
        }
        if (resolved.getProperty(strings[25]) != strings[2]) {
            W9.i.b("${strings[5]}$productInstallDir")
            resolved.setProperty(strings[36], strings[23])
            changed = true
        }
        // drop entries that point to missing paths under the working directory
        val workDir = AppDirs.workingDir.canonicalPath
        val garbageKeys = listOf(
            strings[27], strings[26], strings[18], strings[34]
        )
        garbageKeys.forEach { k ->
            val v = resolved.getProperty(k)
            if (v != null) {
                val file = File(v)
                // An entry is dropped only when its file is missing and the path resolves under
                // the working directory. Missing paths elsewhere are kept.
                if (!file.exists() && file.canonicalPath.startsWith(workDir)) {
                    W9.i.a("$k=${file.canonicalPath}${strings[12]}")
                    resolved.removeProperty(k)
                    changed = true
                }
            }
        }
        // save only when something changed
        if (changed) {
            W9.i.b("${strings[32]}$productInstallDir")
            resolved.save(productInstallDir)
        }
    }

    fun writeVersionFile(target: AppContext) {
        // The product info must be present, or the !! throws.
        val json = target.data.productInfo!!
        val auxDir = getBackupFile(target)
        val versionFile = json.displayName
        W9.i.b("${strings[30]}$auxDir" +
                "${strings[4]}${strings[15]}" +
                "$versionFile${strings[14]}")
        auxDir.writeText(versionFile, CurrentPlatform.charset)
        updateSettings(target)
    }

    fun updateSettings(target: AppContext, silent: Boolean = false) {
        val json = target.data.productInfo!!
        val staging = getBackupFile(target)
        // Entries are removed first, so the check that follows sees the trimmed settings.
        removeEntries(staging, json.productNames)
        checkAndFixConfig(staging, json.displayName, silent)
    }

    // loads the settings file, removes the given entries and saves it back
    fun removeEntries(
        destDir: File,
        found: List<String>
    ) {
        val state = SettingsFile.factory.load(destDir)
        found.forEach {
            state.removeEntries(it)
        }
        // The file is saved even when the list is empty.
        state.save(destDir)
    }

    fun writeMergedSettings(
        fileInstalled: File,
        jsonInstalled: String,
        jsonIncoming: String
    ) {
        val installedText = fileInstalled.readText(CurrentPlatform.charset)
        val installed = SettingsFile.factory.parse(installedText)
        val installedProducts = jsonInstalled.lines().map { it.trim() }.filter { !it.isBlank() }
        val incomingProducts = jsonIncoming.lines().map { it.trim() }.filter { !it.isBlank() }
        val installedJson = SettingsFile.factory.parse(jsonInstalled)
        // keep non-blank lines unless they were dropped from the incoming defaults
        val retained = installedText.lines().filterNot {
            it.isBlank()
                    || installedProducts.contains(it.trim())
                    && !incomingProducts.contains(it.trim())
        }
        val merged = SettingsFile.factory.fromLines(retained)
        merged.mergeFrom(
            SettingsFile.factory.fromLines(incomingProducts.filter { !installedProducts.contains(it.trim()) })
        )
        // carry over the installed path and selected keys
        val installedPath = installed.path
        // The installed path is carried over only if it differs from the defaults' path, with a
        // missing default path treated as "".
        if (installedPath != null && installedPath != (installedJson.path ?: "")) {
            merged.setPath(installedPath)
        }
        listOf(
            strings[16],
            strings[8],
            strings[7],
            strings[28],
        ).forEach { k ->
            installed.getProperty(k)?.let {
                merged.setProperty(k, it)
            }
        }
        merged.save(fileInstalled)
        // The check runs against the incoming defaults after saving, with silent left false.
        checkAndFixConfig(fileInstalled, jsonIncoming)
    }
}
