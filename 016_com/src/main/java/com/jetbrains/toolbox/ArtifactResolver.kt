/*
 * Tells which installed apps belong to a given toolbox item, builds entries for particular files
 * found inside scanned installs, and picks the single matching file in a directory. filterEntries
 * is the entry point. It reads a wave number and a hive string from the item. It keeps whitelisted
 * installed entries that have a matching scanned install, then appends file-based entries through
 * collectMatchingFiles and buildFileEntry, and finally adds one entry built from an edited
 * manifest. Every key and literal comes from the shared strings table, which the companion decodes
 * once when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import java.io.File
import org.tinylog.a.W8

/**
 * The constructor is private, so callers cannot create instances directly.
 */
class ArtifactResolver private constructor() {

    /**
     * Builds a payload object holding the two names, the file's name, the file encoded as a data
     * URI and a nested launcher object. The fourth argument is written under three separate keys.
     * The caller passes its short-name prefix in that position.
     */
    private fun buildFileEntry(file: File, name: String, displayName: String, hive: String): InstalledApp {
        val payload = newObject()

        payload.a(strings[40], f4.f(name))
        payload.a(strings[23], f4.f(displayName))
        payload.a(strings[24], f4.f(file.name))
        payload.a(strings[17], f4.f(hive))
        payload.a(strings[33], f4.f(hive))
        payload.a(strings[44], f4.f(hive))
        payload.a(strings[35], f4.f(FileUtils.encodeFileAsDataUri(file)))

        val launcherKey = strings[25]
        val launcher: fR = newObject()
        launcher.a(strings[11], f4.f(strings[32]))
        launcher.a(strings[26], f4.f(file.name))
        payload.a(launcherKey, launcher)

        // The entry's directory is the file's parent, so the same install can produce several
        // entries that share one directory.
        return InstalledApp.createSimple(payload, file.parent, strings[49], null)
    }

    /**
     * Appends one entry to sink for every listed file that exists under every install whose short
     * name, wave and hive all match exactly. If several installs match, the same file name can be
     * added more than once.
     */
    private fun collectMatchingFiles(
        installs: List<VisualStudioInstall>,
        wave: Int,
        hive: String,
        shortNamePrefix: String,
        fileNames: List<String>,
        product: ProductDescriptor,
        sink: MutableList<InstalledApp>
    ) {
        for (install in installs) {
            if (install.shortName == shortNamePrefix && install.wave == wave && install.hive == hive) {
                for (fileName in fileNames) {
                    val resolved = FileUtils.resolveChild(install.path, fileName)

                    // Missing files are skipped without any error.
                    if (resolved.exists()) {
                        sink.add(
                            buildFileEntry(
                                resolved, product.name,
                                product.displayName, shortNamePrefix
                            )
                        )
                    }
                }

                // This line is logged once for each matching install, even when none of its files
                // exist.
                W8.i.c(
                    strings[43] + shortNamePrefix +
                            strings[12] + wave +
                            strings[28] + hive +
                            strings[46] + install.path +
                            strings[6] + fileNames.joinToString() +
                            strings[31]
                )
            }
        }
    }

    /**
     * Returns an empty list when the manifest has no license, when the display name has no leading
     * integer, or when the state has no readable string. The result keeps its order: whitelisted
     * installed entries first, then file entries in the order of the four calls below, then the
     * manifest-derived entry.
     */
    fun filterEntries(
        installed: List<InstalledApp>,
        item: ToolboxItemState
    ): List<InstalledApp> {
        if (item.current.manifest.license == null) {
            return emptyList()
        }

        // Only the part before the first dot counts. For example, "12.3" gives wave 12, and "beta"
        // makes the method return an empty list.
        val wave = item.primaryInfo.displayName.split('.').first().toIntOrNull() ?: return emptyList()
        val hive = readString(item.state) ?: return emptyList()

        // The scan runs once here, and every check below reuses its result.
        val filteredInstalls = ToolboxInstallScanner.getInstalled()
        val matches = ArrayList<InstalledApp>()

        for (entry in installed) {
            if (Whitelist.isListed(entry.getName())) {
                val key = Whitelist.keyOf(entry)

                if (key == hive) {
                    val version = entry.getVersion().split('.').first().toIntOrNull()

                    if (version != null) {
                        val prefix = Whitelist.prefixOf(entry)

                        // A non-null prefix is put in front of the hive with a leading underscore.
                        // For example, prefix "X" and hive "H" give "_XH".
                        val combinedHive = if (prefix != null) "_${prefix}${hive}" else hive
                        val shortName = strings[42] + version

                        // any stops at the first hit, so each installed entry is added at most
                        // once however many installs match.
                        val matchingNames = filteredInstalls
                            .asSequence()
                            .any { it.shortName == shortName && it.hive == combinedHive && it.wave == wave }

                        if (matchingNames) {
                            matches.add(entry)
                        }
                    }
                }
            }
        }

        // These calls compare against the plain hive, not the prefixed one used above.
        collectMatchingFiles(
            filteredInstalls, wave, hive, strings[16], listOf(strings[15]),
            item.primaryInfo, matches
        )
        collectMatchingFiles(filteredInstalls, wave, hive, strings[1], listOf(strings[39], strings[7]), item.primaryInfo, matches)
        collectMatchingFiles(filteredInstalls, wave, hive, strings[22], listOf(strings[29]), item.primaryInfo, matches)
        collectMatchingFiles(filteredInstalls, wave, hive, strings[13], listOf(strings[10]), item.primaryInfo, matches)

        // The edits below are made on the result of copy(true), not on item.current.manifest
        // itself.
        val modifiedManifest = item.current.manifest.copy(true)
        modifiedManifest.a(strings[37], fU.c(true))
        modifiedManifest.a(strings[5], f4.f(strings[4]))
        modifiedManifest.a(strings[20]).asObject()
            .a(strings[36], f4.f(strings[34] + hive))

        // When tryCreate returns null, nothing is added and the earlier matches stand.
        val android = InstalledApp.tryCreate(ProductDescriptor(modifiedManifest))

        if (android != null) {
            matches.add(android)
        }

        // When this state flag is set, every entry gets withFlag(true), including the
        // manifest-derived one.
        if (item.state.a(strings[8]).getBooleanOrDefault()) {
            return matches.map { entry -> entry.withFlag(true) }
        }

        return matches
    }

    /**
     * Looks up a value through a two-key path. It returns null when nothing is found there or when
     * the check on the value fails, and otherwise returns its string.
     */
    fun readString(node: fR): String? {
        val value: fN? = node.getByPath(strings[3], strings[48])

        if (value == null || !value.l()) {
            return null
        }

        return value.getString()
    }

    /**
     * Requires exactly one file accepted by SuffixFilter. It throws when listFiles returns null
     * (the path is not a directory or cannot be read), when no file matches, and when several
     * match. In the last case the message lists every match's absolute path.
     */
    fun findSingleFile(file: File): File {
        val files = file.listFiles(SuffixFilter)
            ?: throw IllegalStateException(strings[38] + file)

        if (files.isEmpty()) {
            throw IllegalStateException(strings[18] + file)
        }

        if (files.size > 1) {
            throw IllegalStateException(strings[9] + file + strings[41] + files.joinToString(transform = { it.absolutePath }))
        }

        return files.single()
    }

    companion object {
        /**
         * Filled once in the companion's init and read by position everywhere in the class, so the
         * order of decoded chunks must not change.
         */
        private val strings: Array<String>

        // Decodes the string table, which is stored in two encoded blocks.
        init {
            val chunks = arrayOfNulls<String>(50)
            var dataInt = 0
            var data = ""
            var dataSize = "".length
            var size = 15
            var index = -1

            // Each chunk's length is read from the code of the character that comes just before
            // it. The first block is decoded with key 28.
            outer@ while (true) {
                var decryptionKey = 28
                index++
                var encryptedChunk = data.substring(index, index + size)
                var secondBlock = false

                while (true) {
                    val decryptedChunk = decodeString(decryptionKey, splitChars(encryptedChunk))
                    chunks[dataInt++] = decryptedChunk
                    index += size

                    if (secondBlock) {
                        if (index >= dataSize) {
                            break@outer
                        }
                        size = data[index].code
                    } else {
                        if (index < dataSize) {
                            size = data[index].code
                            continue@outer
                        }

                        // switch to the second block
                        data = ""
                        dataSize = "".length
                        size = 4
                        index = -1
                    }

                    // The second block starts with a length of 4 and is decoded with key 120.
                    decryptionKey = 120
                    index++
                    encryptedChunk = data.substring(index, index + size)
                    secondBlock = true
                }
            }

            @Suppress("UNCHECKED_CAST")
            strings = chunks as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra XOR with 0x7C before the positional decode.
         */
        private fun splitChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7C).toChar()
            }

            return cs
        }

        /**
         * XORs each character with key xor a mask picked by position mod 7. For key 28 at position
         * 0 the mask is 'Z' (90), and 28 xor 90 = 70. Position 8 wraps round to the 'P' mask.
         */
        private fun decodeString(key: Int, cs: CharArray): String {
            var i = 0
            while (i < cs.size) {
                val c = cs[i]

                val mask: Int = (when (i % 7) {
                    0 -> 'Z'.code
                    1 -> 'P'.code
                    2 -> 'W'.code
                    3 -> 't'.code
                    4 -> 127
                    5 -> 15
                    else -> 124
                })

                cs[i] = (c.code xor (key xor mask)).toChar()
                i++
            }

            // Interning makes equal decoded strings share one instance.
            return String(cs).intern()
        }
    }
}
