/*
 * Keeps an installed item's data directory and its vmoptions file in step with the launcher's
 * defaults and the proxy settings. installItem makes sure a staging data directory exists, seeding
 * it from an earlier directory when possible, records it through FileUtils.useFile and then calls
 * refreshItem. refreshItem runs three steps in order: drop incompatible options, apply proxy
 * options, then sync against the default vmoptions. Each step reads the file through ConfigFile
 * and saves it, so each later step sees the earlier step's writes. Literal strings come from
 * stringTable, which is filled once when the file is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.httpserver.AppSettings
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

// String constants used by ItemInstaller3, decoded once when the file is loaded.
private val stringTable: Array<String> = decodeStringTable()

/**
 * Has no fields, so nothing is shared between calls; every method works only on files derived from
 * the InstalledItem it is given.
 */
class ItemInstaller3 private constructor() {

    fun installItem(item: InstalledItem, previous: InstalledItem?, proxy: AppSettings) {
        val data = FileUtils.getStagingFileCopy(item)
        var existing: File? = null
        // Seeding happens only when the staging copy is not yet a directory, so an existing copy
        // is never overwritten. The directory is created before copyTree runs.
        if (!data.isDirectory) {
            existing = findExistingDir(item, previous)
            if (existing != null) {
                Files.createDirectory(data.toPath())
                FileUtils2.copyTree(existing, data)
            }
        }
        // This check runs again after seeding, so a freshly seeded copy is recorded with
        // DataDirUpdate. DataDirReset is used only when no directory was found.
        if (data.isDirectory) {
            FileUtils.useFile(FileUtils.getStagingFile(item), DataDirUpdate(data))
        } else {
            FileUtils.useFile(FileUtils.getStagingFile(item), DataDirReset)
        }
        refreshItem(item, proxy)
    }

    // The previous item's staging copy is tried before the launcher's dataDir. listOfNotNull drops
    // the null candidates, the first one that is a directory wins, and null is returned when
    // neither exists.
    private fun findExistingDir(item: InstalledItem, previous: InstalledItem?): File? {
        val f = listOfNotNull<File>(
            if (previous != null) FileUtils.getStagingFileCopy(previous) else null,
            item.descriptor.launcher?.dataDir
        ).firstOrNull {
            it.isDirectory()
        }
        if (f != null) {
            val existing = f
            Logger.info(stringTable[31] + existing)
            return existing
        }
        return null
    }

    // Does a three-way merge of the user's file with the previous and next defaults. Example:
    // previous defaults "-Xmx750m","-ea"; next "-Xmx2048m","-ea"; user file
    // "-Xmx750m","-ea","-Dfoo". "-Xmx750m" is dropped because it was a previous default that is
    // gone from the next set. "-ea" and "-Dfoo" are kept, and "-Xmx2048m" is merged in as a new
    // default.
    fun mergeVmoptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
        val charset = SystemInfo.getCharset()
        val content = vmoptionsPath.readText(charset)
        val c1 = ConfigFile.reader.parse(content)
        val options1 = previousVmoptionsContent.lines()
                     .map { it.trim() }
                     .filter { it.isNotBlank() }
        val c2 = ConfigFile.reader.parse(previousVmoptionsContent)
        val options2 = nextVmoptionsContent.lines()
                     .map { it.trim() }
                     .filter { it.isNotBlank() }
        val existingLines = content.lines()
        val configLines = mutableListOf<String>()
        // Blank lines and options dropped between the previous and the next defaults are left out.
        for (line in existingLines) {
            if (!line.isBlank()) {
                val trimmed = line.trim()
                // The lookup uses the trimmed text, but the line is kept in its original form, so
                // its indentation is preserved.
                val inPrevious = options1.contains(trimmed)
                val notInNext = !options2.contains(trimmed)
                if (!(inPrevious && notInNext)) {
                    configLines += line
                }
            }
        }
        
        val resultConfig = ConfigFile.reader.fromLines(configLines)
        // Only defaults that were absent from the previous set are added. A default the user
        // deleted earlier, such as "-ea" above, is therefore not restored.
        resultConfig.mergeFrom(ConfigFile.reader.fromLines(options2.filter { it.trim() !in options1 }))
        
        // The user's header is carried over only when it differs from the previous default header,
        // with a missing previous header compared as "". Otherwise the result keeps the header
        // fromLines produced.
        val header1 = c1.getHeader()
        if (header1 != null) {
            val header2 = c2.getHeader() ?: ""
            if (header1 != header2) {
                resultConfig.setHeader(header1)
            }
        }
        
        // These four properties are copied from the user's file over the merged result, so the
        // user's values win.
        for (prop in listOf(stringTable[35], stringTable[26], stringTable[30], stringTable[6])) {
            c1.getProperty(prop)?.let {
                resultConfig.setProperty(prop, it)
            }
        }
        
        resultConfig.save(vmoptionsPath)
        // Syncing against the next defaults runs after the save, so it sees the merged file and
        // can still raise the header.
        syncVmoptions(vmoptionsPath, nextVmoptionsContent)
    }

    // Removes every line that starts with any listed prefix. The file is saved even when the list
    // is empty.
    fun removeIncompatibleOptions(vmoptions_path: File, incompatible_options: List<String>) {
        val c = ConfigFile.reader.readFile(vmoptions_path)
        for (option in incompatible_options) {
            c.removeLinesWithPrefix(option)
        }
        c.save(vmoptions_path)
    }

    // launcher!! throws when the item has no launcher. force makes syncVmoptions save even when
    // nothing changed.
    fun refreshItem(item: InstalledItem, proxy: AppSettings, force: Boolean = false) {
        val launcher = item.descriptor.launcher!!
        val data = FileUtils.getStagingFile(item)
        removeIncompatibleOptions(data, launcher.incompatibleOptions)
        applyProxySettings(item, proxy)
        syncVmoptions(data, launcher.defaultVmoptions, force)
    }

    // Items without a launcher are left untouched.
    fun applyProxySettings(item: InstalledItem, proxy: AppSettings) {
        val launcher = item.descriptor.launcher
        if (launcher != null) {
            val data = FileUtils.getStagingFile(item)
            val c = ConfigFile.reader.readFile(data)
            applyItemOptions(c, proxy, item)
            c.save(data)
        }
    }

    // Nothing happens when getVmOptions returns null. Prefixed lines are removed before the new
    // lines are set, and in each added line the stringTable[23] text is replaced by
    // proxyOptions.replacement.
    private fun applyItemOptions(c: ConfigFile, proxy: AppSettings, item: InstalledItem) {
        val proxyOptions = proxy.getVmOptions(item)
        if (proxyOptions != null) {
            for (prefix in proxyOptions.options.linesToRemove) {
                c.removeLinesWithPrefix(prefix)
            }
            for (entry in proxyOptions.options.linesToAdd) {
                val addLine = entry.replace(stringTable[23], proxyOptions.replacement)
                c.setOption(addLine)
            }
        }
    }

    // Syncing requires both a header and a size in the defaults; without them it only logs.
    // Example: defaults of 2048 MB and a user file of 750 MB, or a user file with no size, leads
    // to the default header being written.
    private fun syncVmoptions(vmoptions_path: File, default_vmoptions_content: String, force: Boolean = false) {
        if (!vmoptions_path.exists()) {
            Logger.c(stringTable[17] + vmoptions_path)
            return
        }
        val vmopts1 = ConfigFile.reader.parse(default_vmoptions_content)
        val vmopts2 = ConfigFile.reader.readFile(vmoptions_path)
        var forceSave = force
        val header = vmopts1.getHeader()
        val sizeMb = vmopts1.getSizeMb()
        if (header != null && sizeMb != null) {
            val oldHeader = header
            val oldSize = vmopts2.getSizeMb()
            if (oldSize == null) {
                Logger.b(stringTable[18] + vmoptions_path + stringTable[41] + oldHeader)
                vmopts2.setHeader(oldHeader)
                forceSave = true
            } else if (oldSize < sizeMb) {
                Logger.b(stringTable[20] + oldSize + stringTable[14] + sizeMb + stringTable[24] + oldHeader + stringTable[9] + vmoptions_path)
                vmopts2.setHeader(oldHeader)
                forceSave = true
            }
            
            val checkedKey = stringTable[25]
            val expectedValue = stringTable[13]
            // The file is changed whenever the checked property differs from the expected value,
            // including when it is missing.
            if (vmopts2.getProperty(checkedKey) != expectedValue) {
                Logger.info(stringTable[3] + vmoptions_path)
                vmopts2.setProperty(stringTable[4], stringTable[36])
                forceSave = true
            }
            
            // Path properties that point to missing locations inside the working directory are dropped.
            val workingDir = AppPaths.getWorkingDir().canonicalPath
            for (prop in listOf(stringTable[38], stringTable[29], stringTable[27], stringTable[37])) {
                vmopts2.getProperty(prop)?.let { value ->
                    val path = File(value)
                    // A relative value is resolved by canonicalPath against the process's current
                    // directory, not against workingDir.
                    if (!path.exists()) {
                        val canonicalPath = path.canonicalPath
                        if (canonicalPath.startsWith(workingDir)) {
                            Logger.a("$prop=${path.canonicalPath}${stringTable[5]}")
                            vmopts2.removeProperty(prop)
                            forceSave = true
                        }
                    }
                }
            }
            
            // The file is written only when a step changed something or force was set.
            if (forceSave) {
                Logger.info(stringTable[15] + vmoptions_path)
                vmopts2.save(vmoptions_path)
            }
        } else {
            Logger.c(stringTable[7] + vmoptions_path)
        }
    }

    // Overwrites the file with the launcher defaults in the SystemInfo charset, then reapplies the
    // incompatible-option removal, the proxy options and the sync.
    fun resetVmoptions(item: InstalledItem, proxy: AppSettings) {
        val launcher = item.descriptor.launcher!!
        val data = FileUtils.getStagingFile(item)
        val content = launcher.defaultVmoptions
        Logger.info(stringTable[40] + data + stringTable[8] + stringTable[39] + content + stringTable[34])
        data.writeText(content, SystemInfo.getCharset())
        refreshItem(item, proxy)
    }
}

/**
 * Two segments fill the 42 slots, and the second starts at the index where the first stopped. The
 * cast assumes no slot is left null.
 */
private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(42)
    val index = decodeSegment("", 4, 84, table, 0)
    decodeSegment("", '<'.code, 54, table, index)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

// Each chunk is preceded by a character holding its length; the first chunk's length is given.
private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    // pos starts at -1, so the first pos++ lands on 0. Later increments skip the length character.
    // Example: with a first length of 4, the chunk is 0..3, position 4 holds the next length, say
    // 3, and the next chunk is 5..7.
    var pos = -1
    while (true) {
        pos++
        out[index++] = decrypt2(key, toMaskedChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            return index
        }
        length = data[pos].code
    }
}

private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks get this extra XOR before decrypt2.
    if (chars.size < 2) {
        chars[0] = toXorChar(chars[0].code)
    }
    return chars
}

private fun toXorChar(v2: Int): Char {
    // `and` and `xor` are evaluated left to right, so the code is masked to 16 bits before the
    // XOR.
    val xorChar = (v2 and 0x0000FFFF xor 115).toChar()
    return xorChar
}

/**
 * Works on the array in place. Each char is XORed with key xor a constant picked by index % 7; for
 * example, index 8 uses 0x4D. The result is interned, so equal strings share one instance.
 */
private fun decrypt2(key: Int, srcChars: CharArray): String {
    for (index in srcChars.indices) {
        val charCode = srcChars[index].code and 0xFFFF
        val keyMod = when (index % 7) {
            0 -> 0x4A
            1 -> 0x4D
            2 -> 0x2C
            3 -> 0x17
            4 -> 0x43
            5 -> 0x55
            else -> 0x73
        }
        val resultCharCode = charCode xor (key xor keyMod)
        srcChars[index] = resultCharCode.toChar()
    }
    return String(srcChars).intern()
}
