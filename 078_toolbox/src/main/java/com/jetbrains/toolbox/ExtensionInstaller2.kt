/*
 * Keeps a product's options file in step with its template and with staged settings.
 * installWithFallback seeds a staging directory from the first existing fallback location and
 * hands the backup file to StringCodec.forBackupPrepare. It then runs installInto, which strips
 * lines by the install paths' tags and calls checkVersion to enforce the template's heap size and
 * properties. mergeSettings and writeVersion rebuild or overwrite the options file and also end in
 * checkVersion. Every property name and message text comes from STRINGS, which the companion
 * object fills once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

/**
 * The constructor is private, so no other class can create an instance.
 */
class ExtensionInstaller2 private constructor() {

    fun installWithFallback(product : ProductDescriptor, fallbackProduct: ProductDescriptor?) {
        val stagingDir = StringCodec.getStagingFile(product)
        // The copy happens only when the staging directory is absent and a fallback directory
        // exists; Files.createDirectory throws if the parent directory is missing.
        if (!stagingDir.isDirectory) getFallbackDir(product, fallbackProduct)?.let {
            Files.createDirectory(stagingDir.toPath())
            FileUtils.copyTree(it, stagingDir) // copy over product settings from the first available location first
        }

        // The check is repeated because the staging directory may still be missing when no
        // fallback was found, in which case CloseAction is passed instead of a FileEntryWriter.
        if (stagingDir.isDirectory) {
            StringCodec.forBackupPrepare(StringCodec.getBackupFile(product), FileEntryWriter(stagingDir))
        } else {
            StringCodec.forBackupPrepare(StringCodec.getBackupFile(product), CloseAction)
        }
        installInto(product)
    }

    private fun getFallbackDir(product: ProductDescriptor, fallbackProduct: ProductDescriptor?): File? {
        // The fallback product's staging directory is tried before the product's cache directory;
        // listOfNotNull drops absent entries, and the result is null when neither is a directory.
        val dir = listOfNotNull(fallbackProduct?.run { StringCodec.getStagingFile(this) }, product.handle.getInstallPaths()?.cacheDir).firstOrNull { it.isDirectory }
        if (dir != null) {
            W7.b("${STRINGS[28]}$dir")
        }
        return dir
    }

    /**
     * Rebuilds the options file from its current lines, dropping the ones that came from the
     * installed options and are no longer in the new options, then merges in the new options.
     */
    fun mergeSettings(optionsFile: File, installedOptions : String, newVmOptions : String) {
        val optionsFileText = optionsFile.readText(PlatformInfo.charset)
        // Parsed from the untouched text, so the user's heap option and properties can still be
        // read after the lines below are filtered.
        val fileOptions = VmOptions.parse(optionsFileText)
        val defOpts = installedOptions
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val cfgOpts = newVmOptions
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val userLines = optionsFileText.lines()
            .filterNot {
                // A non-blank line is dropped only when it was installed and is not in the new
                // options. For example, with installed "-Xms128m" and "-ea", new "-ea" and
                // "-Xss2m", and a file holding "-Xms128m", "-ea" and "-Dfoo=1", only "-Xms128m" is
                // dropped.
                it.isNotBlank() && (defOpts.contains(it.trim()) && !cfgOpts.contains(it.trim()))
            }

        val newOpts = VmOptions.fromList(userLines)
        cfgOpts
            .filter {
                // Only options new to this template are merged, so in the example just "-Xss2m" is
                // added; matching is exact after trimming, so "-Xmx512m" and "-Xmx1g" count as
                // different lines.
                !defOpts.contains(it.trim())
            }.let {
                val options = VmOptions.fromList(it)
                newOpts.merge(options)
            }
        // The file's heap option is kept only if the user changed it from the installed one;
        // orEmpty makes a missing installed heap compare as empty, so any heap in the file is then
        // kept.
        fileOptions.getHeapOption()?.takeIf { it != VmOptions.parse(installedOptions).getHeapOption().orEmpty() }?.run {
            newOpts.setHeapOption(this)
        }

        // Carry these properties over from the existing file to the new one
        listOf(STRINGS[6], STRINGS[25], STRINGS[9], STRINGS[40]).forEach {
            fileOptions.getProperty(it)?.run {
                newOpts.setProperty(it, this)
            }
        }
        newOpts.save(optionsFile)
        // This runs against the new options, so the saved heap is raised to the new template's
        // size if it ended up smaller.
        checkVersion(optionsFile, newVmOptions)
    }

    fun removeKeys(file: File, paths : List<String>) {
        val options = VmOptions.parseFile(file)
        // Every prefix is applied before a single save.
        paths.forEach(options::removeLinesStartingWith)
        options.save(file)
    }

    /**
     * @param fallback save the options file even if nothing had to be changed
     */
    fun installInto(forProduct: ProductDescriptor, fallback: Boolean = false) {
        // The non-null assertion throws when the product has no install paths.
        val paths = forProduct.handle.getInstallPaths()!!
        val optionsFile = StringCodec.getBackupFile(forProduct)

        removeKeys(optionsFile, paths.tags)
        checkVersion(optionsFile, paths.title, fallback = fallback)
    }

    /**
     * Aligns the options file with the template: takes the template's heap option when the file's
     * heap size is missing or smaller, sets a required property, removes entries that point to
     * missing files below the current directory, and saves the file when anything changed or
     * [fallback] is set.
     */
    fun checkVersion(optionsFile: File, template: String, fallback: Boolean = false) {
        // A missing file is left absent; nothing is created.
        if (!optionsFile.exists()) return W7.d("${STRINGS[26]}$optionsFile")
        val templateContent = VmOptions.parse(template)
        val cfg = VmOptions.parseFile(optionsFile)
        val tmplHeap = templateContent.getHeapOption()
        val tmplHeapSize = templateContent.getMaxHeapSizeMb()
        // Starting from fallback forces a save even when no check below changes anything.
        var clean = fallback

        // All checks, including the property ones, run only when the template has both a heap
        // option and a parsed size; otherwise the file is left unchanged even with fallback set.
        if (tmplHeap != null && tmplHeapSize != null) {
            cfg.getMaxHeapSizeMb().let { maxHeapMB ->
                if (maxHeapMB == null) {
                    W7.c("${STRINGS[38]}$optionsFile${STRINGS[27]}$tmplHeap")
                    cfg.setHeapOption(tmplHeap); clean = true
                } else if (maxHeapMB < tmplHeapSize) {
                    W7.c("${STRINGS[15]}$maxHeapMB${STRINGS[1]}$tmplHeapSize${STRINGS[12]}$tmplHeap${STRINGS[33]}$optionsFile");
                    cfg.setHeapOption(tmplHeap); clean = true
                }
            }
            if (cfg.getProperty(STRINGS[2]) != STRINGS[36]) {
                W7.b("${STRINGS[39]}$optionsFile")
                cfg.setProperty(STRINGS[5], STRINGS[13]); clean = true
            }

            val currentDir = AppPaths.getCurrentDir().canonicalPath
            listOf(
                STRINGS[18],
                STRINGS[19],
                STRINGS[21],
                STRINGS[37]
            ).forEach { name ->
                cfg.getProperty(name)?.takeIf { n ->
                    val file = File(n)
                    // A property is removed only when its file is missing and its canonical path
                    // starts with the current directory; missing paths elsewhere stay.
                    !file.exists() && file.canonicalPath.startsWith(currentDir)
                }?.run {
                    W7.a("$name=${File(this).canonicalPath}${STRINGS[8]}")
                    cfg.removeProperty(name); clean = true
                }
            }

            if (clean) {
                W7.b("${STRINGS[16]}$optionsFile")
                cfg.save(optionsFile)
            }
        } else {
            W7.d("${STRINGS[34]}$optionsFile")
        }
    }

    /**
     * Overwrites the options file with the product's template text.
     */
    fun writeVersion(forProduct: ProductDescriptor) {
        val paths = forProduct.handle.getInstallPaths()!!
        val optionsFile = StringCodec.getBackupFile(forProduct)
        val content = paths.title
        W7.b("${STRINGS[22]}$optionsFile${STRINGS[0]}${STRINGS[24]}$content${STRINGS[31]}")
        // The whole file is replaced, so earlier user edits are lost.
        optionsFile.writeText(content, PlatformInfo.charset)
        installInto(forProduct) // then prune and check the written file
    }

    private companion object {
        // String table, decoded when the class is loaded
        private val STRINGS: Array<String>

        /**
         * The data is read in chunks, each one's length taken from the character just before it.
         * When the first block runs out, the loop switches to a second block with its own key and
         * first chunk length, and it stops after that block.
         */
        init {
            val table = arrayOfNulls<String>(41)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '\u0019'.toInt()
            var pos = -1
            var key = 43
            var secondPart = false
            pos++
            var part = data.substring(pos, pos + chunk)
            while (true) {
                // Entries fill the table in order, one per chunk.
                table[index++] = decodeString(key, decodeChars(part))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].toInt()
                } else if (!secondPart) {
                    // continue with the second block of data
                    data = ""
                    length = "".length
                    chunk = 'A'.toInt()
                    pos = -1
                    secondPart = true
                    key = 123
                } else {
                    break
                }
                pos++
                part = data.substring(pos, pos + chunk)
            }
            // The cast holds only if every one of the 41 slots was filled.
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character string gets an extra XOR with 0x45 before the shared decoding.
                chars[0] = (chars[0].toInt() xor 0x45).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with the position modulo 7 and is combined with the block's key;
                // because XOR undoes itself, applying the same mask again restores the input.
                val mask = when (i % 7) {
                    0 -> 31
                    1 -> 79
                    2 -> 62
                    3 -> 108
                    4 -> 5
                    5 -> 52
                    else -> 69
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            // intern returns the canonical instance, so equal entries share one object.
            return String(chars).intern()
        }
    }
}
