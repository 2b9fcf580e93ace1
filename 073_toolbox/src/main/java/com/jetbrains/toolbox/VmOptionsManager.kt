/*
 * Maintains the JVM options file stored as an item's backup file. Installing an item first seeds
 * its temp directory from a previous item's temp directory or from the product's log directory. It
 * then rewrites the options through withVmOptions and refreshes them. Refreshing removes
 * incompatible option prefixes and then merges defaults, while updateVmoptions does a three-way
 * merge of the user's file against the previous and next defaults before also merging defaults.
 * Log messages and option keys come from the companion's string table, which is filled once when
 * the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.b.VX

class VmOptionsManager private constructor() {

    /**
     * If the temp directory is missing, it is created and filled from the first existing candidate
     * directory. When a temp directory then exists, FilePathWriter writes its path into the
     * options; otherwise ClearPropertyAction runs instead. refreshVmoptions runs last in both
     * cases.
     */
    fun installItem(item: InstalledItem, previous: InstalledItem?) {
        val tempItem = ItemFiles.getTempFileOf(item)
        if (!tempItem.isDirectory) {
            val existingDir = findExistingDirectory(item, previous)
            if (existingDir != null) {
                // The directory is created only after a source has been found, so no empty temp
                // directory is left when there is nothing to copy.
                Files.createDirectory(tempItem.toPath())
                existingDir.copyTree(tempItem)
            }
        }
        if (tempItem.isDirectory) {
            ItemFiles.withVmOptions(ItemFiles.getBackupFile(item)) {
                FilePathWriter(tempItem).applyTo(this)
            }
        } else {
            ItemFiles.withVmOptions(ItemFiles.getBackupFile(item), ClearPropertyAction::applyTo)
        }
        refreshVmoptions(item)
    }

    /**
     * The previous item's temp directory is checked before the product's log directory. Null
     * candidates are dropped, and the first candidate that is an actual directory wins and is
     * logged.
     */
    private fun findExistingDirectory(item: InstalledItem, previous: InstalledItem?): File? {
        val dirs = listOfNotNull(
                previous?.let(ItemFiles::getTempFileOf),
                item.product.settings?.logDirectory
            )
        return dirs.find { it.isDirectory }?.also { d ->
            VX.j.b("${strings[15]}$d")
        }
    }

    /**
     * A line in the current file is dropped if it is blank, or if it was in the previous defaults
     * but is not in the next ones. Next-default lines that were absent from the previous defaults
     * are then merged in. Example: previous {-Xmx750m}, next {-Xmx2g} and file {-Xmx750m, -Dfoo=1}
     * give {-Dfoo=1} plus -Xmx2g.
     */
    fun updateVmoptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
        val vmoptionsText = vmoptionsPath.readText(OperatingSystem.charset)
        val vmoptions = ConfigFile.parseText(vmoptionsText)
        val existingOptions = previousVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)
        val previousVmoptions = ConfigFile.parseText(previousVmoptionsContent)
        val newOptions = nextVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)
        val updatedVmoptions = ConfigFile.parseLines(
            vmoptionsText
                .lines()
                .filter {
                    val line = it.trim()
                    when {
                        line.isBlank() -> false
                        existingOptions.contains(line) && !newOptions.contains(line) -> false
                        else -> true
                    }
                }
        )
        updatedVmoptions.merge(ConfigFile.parseLines(newOptions.filter { it.trim() !in existingOptions }))
        // The file's header is reapplied only when it differs from the previous default header, so
        // a header the user changed survives the merge.
        val header = vmoptions.header
        if (header != null && header != (previousVmoptions.header ?: ""))
            updatedVmoptions.setHeader(header)
        // Each of these four properties, when present in the user's file, overrides whatever value
        // the merge produced.
        listOf(strings[25], strings[0], strings[28], strings[17]).forEach { property ->
            vmoptions[property]?.also { value ->
                updatedVmoptions[property] = value
            }
        }
        updatedVmoptions.save(vmoptionsPath)
        mergeDefaultVmoptions(vmoptionsPath, nextVmoptionsContent)
    }

    fun removeVmoptions(vmoptionsPath: File, incompatibleOptions: List<String>) {
        val vmoptions = ConfigFile.parseFile(vmoptionsPath)
        incompatibleOptions.forEach { key ->
            vmoptions.removeWithPrefix(key)
        }
        vmoptions.save(vmoptionsPath)
    }

    fun refreshVmoptions(item: InstalledItem, force: Boolean = false) {
        // settings must be non-null, and the !! throws otherwise. Removal comes first, so the
        // default merge sees the file without incompatible entries.
        val settings = item.product.settings!!
        val vmoptionsPath = ItemFiles.getBackupFile(item)
        removeVmoptions(vmoptionsPath, settings.incompatibleVmoptions)
        mergeDefaultVmoptions(vmoptionsPath, settings.productCode, force)
    }

    /**
     * Returns early if the file is missing or if the defaults lack a header or a size. The header
     * is replaced when the file has no size or a smaller one: for example, 512 against a default
     * of 750 takes the default header, while 1024 keeps its own. The file is saved only when
     * something changed or force is set.
     */
    fun mergeDefaultVmoptions(vmoptionsPath: File, defaultVmoptionsContent: String, force: Boolean = false) {
        if (!vmoptionsPath.exists()) {
            VX.j.d("${strings[32]}$vmoptionsPath")
            return
        }
        val defaultVmoptions = ConfigFile.parseText(defaultVmoptionsContent)
        val vmoptions = ConfigFile.parseFile(vmoptionsPath)
        val defaultHeader = defaultVmoptions.header
        val defaultSize = defaultVmoptions.sizeMb
        if (defaultHeader == null || defaultSize == null) {
            VX.j.d("${strings[35]}$vmoptionsPath")
            return
        }
        var modified = force
        val size = vmoptions.sizeMb
        if (size == null) {
            VX.j.c("${strings[24]}$vmoptionsPath${strings[11]}$defaultHeader")
            vmoptions.setHeader(defaultHeader)
            modified = true
        } else if (size < defaultSize) {
            VX.j.c("${strings[16]}$size${strings[37]}$defaultSize${strings[39]}$defaultHeader${strings[9]}$vmoptionsPath")
            vmoptions.setHeader(defaultHeader)
            modified = true
        }
        if (vmoptions[strings[4]] != strings[40]) {
            VX.j.b("${strings[8]}$vmoptionsPath")
            vmoptions[strings[1]] = strings[10]
            modified = true
        }
        // Both sides are canonical, so the prefix test compares like with like.
        val tmp = AppPaths.tmpDir.canonicalPath
        listOf(strings[21], strings[7], strings[12], strings[38]).forEach { key ->
            vmoptions[key]?.let(::File)?.also { value ->
                // Drop paths that pointed into the temporary folder and no longer exist
                if (!value.exists() && value.canonicalPath.startsWith(tmp)) {
                    VX.j.a("$key=${value.canonicalPath}${strings[31]}")
                    vmoptions.remove(key)
                    modified = true
                }
            }
        }
        if (modified) {
            VX.j.b("${strings[3]}$vmoptionsPath")
            vmoptions.save(vmoptionsPath)
        }
    }

    /**
     * Replaces the backup file's entire content with the product code, after which the refresh
     * strips incompatible options and merges defaults into it.
     */
    fun writeVmoptionsVersion(item: InstalledItem) {
        val settings = item.product.settings!!
        val version = settings.productCode
        val vmoptions = ItemFiles.getBackupFile(item)
        VX.j.b("${strings[18]}$vmoptions${strings[2]}${strings[26]}$version${strings[13]}")
        vmoptions.writeText(version, OperatingSystem.charset)
        refreshVmoptions(item)
    }

    companion object {
        // Encoded string table, decoded in two chunks with different keys
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(41)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 16
            var index = -1
            var key = 68
            var secondPart = false
            // Each pass decodes one chunk, and the character after a chunk gives the next chunk's
            // length. When the first data runs out, the loop switches once to the second data and
            // key, then stops when that data ends.
            while (true) {
                index++
                result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = 30
                index = -1
                key = 88
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra XOR on its single character; longer chunks pass
         * through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its position modulo
         * 7, and the resulting string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 64
                    2 -> 62
                    3 -> 15
                    4 -> 42
                    5 -> 113
                    else -> 82
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
