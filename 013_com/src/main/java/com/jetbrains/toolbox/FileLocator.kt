/*
 * Finds the installed tools that belong to a file entry by cross-checking a list of installed
 * entries against IDE instances scanned by LocalAppScanner. Matching uses the entry's build number
 * and hive. findMatchingEntries drives the work and passes one mutable result list to
 * collectMatchingFiles, which appends descriptors built by buildDescriptor. It then appends one
 * more entry made from the entry's debug launch data. A string table, decoded once when the object
 * loads, supplies the keys, names and message text that these methods use.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zg_
import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zhy
import java.io.File
import org.tinylog.Za.ZVk

object FileLocator {
    // Encoded string table, decoded once when the object is loaded
    private val STRINGS: Array<String> = run {
        // Sized for 50 entries; the methods below read indices up to 48.
        val table = arrayOfNulls<String>(50)
        var index = 0
        var blob = ""
        var length = blob.length
        var chunkLength = 20
        var position = -1
        var key = 36
        var lastBlob = false
        // Each pass decodes the chunkLength characters after position into the next slot. When the
        // current blob runs out, the loop switches once to the second blob, with chunk length 27
        // and key 37; lastBlob ends the loop after that blob.
        while (true) {
            // Steps over the length character that precedes every chunk except the first.
            position++
            table[index++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                // The character right after a chunk gives the length of the next chunk; only the
                // first chunk of each blob uses the preset length.
                chunkLength = blob[position].code
                continue
            }
            if (lastBlob) {
                break
            }
            blob = ""
            length = blob.length
            chunkLength = 27
            position = -1
            key = 37
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Returns an empty list early when the debug path is null, the build number is not an integer,
     * or the hive has no string value; otherwise the result holds scanned matches, located files
     * and one launch-derived entry, in that order.
     */
    fun findMatchingEntries(
        installedEntries: List<InstalledTool>,
        entry: FileEntry
    ): List<InstalledTool> {
        // Check if debug path exists
        if (entry.info.debug.path == null) {
            return emptyList()
        }

        // Extract and validate build number
        val buildNumberInt = entry.getIcons().buildNumber
            .split(*charArrayOf())
            .first()
            .toIntOrNull()
            ?: return emptyList()

        // Extract and validate hive
        val hive = getStringValue(entry.getHive())
            ?: return emptyList()

        // Scan actual IDEs from LocalAppScanner
        val actualIdes = LocalAppScanner.getDescriptors()

        // Keep installed entries of a supported product and this hive that have a matching scanned IDE
        val fileMatches = installedEntries.filterTo(ArrayList()) { installedEntry ->
            if (!DefaultHolder.DEFAULT.isSupported(installedEntry.name)) return@filterTo false
            // The installed entry only qualifies when DEFAULT reports the same hive string that
            // was read from the file entry.
            if (DefaultHolder.DEFAULT.getVersion(installedEntry) != hive) return@filterTo false
            val majorVersion = installedEntry.version
                .split(*charArrayOf())
                .first()
                .toIntOrNull()
                ?: return@filterTo false
            // With a suffix "x" and hive "h", the scanned IDE must report hive "_xh"; without a
            // suffix it must report plain "h".
            val waveSuffix = DefaultHolder.DEFAULT.getSuffix(installedEntry)
            val hiveWithSuffix =
                if (waveSuffix != null) "_$waveSuffix$hive" else hive
            // A scanned IDE matches when its short name is STRINGS[47] followed by the major
            // version, for example that prefix plus "233" when the version text is "233".
            actualIdes.any { ide ->
                ide.shortName == "${STRINGS[47]}$majorVersion" &&
                        ide.hive == hiveWithSuffix &&
                        ide.version == buildNumberInt
            }
        }
        // Collect additional file paths from actualIdes
        collectMatchingFiles(actualIdes, buildNumberInt, hive, STRINGS[8], listOf(STRINGS[39]), entry.getIcons(), fileMatches)
        // Like the call above it, each call appends entries for files that exist under the scanned
        // instances of one short name. The call order fixes the order of the result, and a short
        // name may check several relative paths.
        collectMatchingFiles(actualIdes, buildNumberInt, hive, STRINGS[6], listOf(STRINGS[5], STRINGS[10]), entry.getIcons(), fileMatches)
        collectMatchingFiles(actualIdes, buildNumberInt, hive, STRINGS[44], listOf(STRINGS[27]), entry.getIcons(), fileMatches)
        collectMatchingFiles(actualIdes, buildNumberInt, hive, STRINGS[2], listOf(STRINGS[36]), entry.getIcons(), fileMatches)
        // Add an entry built from a copy of the debug launch data
        val refLaunch = entry.info.debug.copyNode(true)
        refLaunch.Za(STRINGS[0], Zg_.Za(true))
        refLaunch.Za(STRINGS[9], Zhy.Za(STRINGS[22]))
        refLaunch.Zc(STRINGS[37]).asObjectNode()
            .Za(STRINGS[32], Zhy.Za("${STRINGS[33]}$hive"))
        val refInstalledEntry = InstalledTool.create(
            ProductInfo(refLaunch)
        )
        // create may yield null, and then no launch-derived entry is added.
        if (refInstalledEntry != null) {
            fileMatches.add(refInstalledEntry)
        }
        val subscriptionLicence = entry.getHive().Zc(STRINGS[7])
        // When the hive node has the key, every collected entry is replaced by a copy with enabled
        // set to true; otherwise the list is returned unchanged.
        return if (subscriptionLicence.hasKey()) fileMatches.map { it.withEnabled(true) } else fileMatches
    }

    private fun collectMatchingFiles(
        actualIdes: List<VsInstance>,
        buildNumberInt: Int,
        hive: String,
        shortName: String,
        relativePaths: List<String>,
        icons: ProductInfo,
        additionalPaths: MutableList<InstalledTool>
    ) {
        // Matches short name, build number and hive exactly, with no wave suffix, unlike the
        // filter in findMatchingEntries.
        actualIdes.filter { ide ->
            ide.shortName == shortName &&
                    ide.version == buildNumberInt &&
                    ide.hive == hive
        }.forEach { matchingIde ->

            for (relativePath in relativePaths) {
                val targetPath =
                    FileUtils.resolveIn(matchingIde.path, relativePath)
                if (targetPath.exists()) {

                    additionalPaths.add(
                        buildDescriptor(
                            targetPath,
                            icons.version,
                            icons.buildNumber,
                            shortName
                        )
                    )
                }
            }
            // Logged once per matching instance, even when none of its relative paths exists.
            ZVk.Zb("${STRINGS[42]}$shortName${STRINGS[34]}$buildNumberInt${STRINGS[25]}$hive${STRINGS[19]}${matchingIde.path}${STRINGS[3]}${relativePaths.joinToString()}${STRINGS[45]}")
        }
    }

    private fun buildDescriptor(
        productPath: File,
        version: String,
        buildNumber: String,
        name: String
    ): InstalledTool {
        // The same name fills three fields, and the file's own name fills both the top-level field
        // and the nested one.
        val nextRaw = objectNode().apply {
            Za(STRINGS[35], Zhy.Za(version))
            Za(STRINGS[20], Zhy.Za(buildNumber))
            Za(STRINGS[4], Zhy.Za(productPath.name))
            Za(STRINGS[31], Zhy.Za(name))
            Za(STRINGS[17], Zhy.Za(name))
            Za(STRINGS[16], Zhy.Za(name))
            Za(STRINGS[26], Zhy.Za(FileUtils.fileType(productPath)))
            Za(STRINGS[13], objectNode().apply {
                Za(STRINGS[14], Zhy.Za(STRINGS[46]))
                Za(STRINGS[29], Zhy.Za(productPath.name))
            })
        }
        // The file's parent directory is passed as the tool's location.
        return InstalledTool.fromNode(nextRaw, productPath.parent, STRINGS[24], null)
    }


    fun getStringValue(dataSource: Zga): String? {
        val configNode = dataSource.nodeAt(STRINGS[43], STRINGS[1])
        // Yields null when the node is missing or Zn() is false, which makes findMatchingEntries
        // return an empty list.
        return if (configNode != null && configNode.Zn()) {
            configNode.string()
        } else {
            null
        }
    }

    fun requireSingleFile(directory: File): File {
        val files =
            directory.listFiles(FileNameFilter) ?: error("${STRINGS[41]}$directory")
        check(!files.isEmpty()) { "${STRINGS[48]}$directory" }
        // With two or more accepted files, the IllegalStateException message lists every file
        // name, so single() below only runs on exactly one file.
        check(files.size <= 1) {
            "${STRINGS[12]}$directory${STRINGS[30]}${
                files.joinToString(
                    transform = FileNameExtractor.instance
                )
            }"
        }
        return files.single()
    }


    fun replaceExtension(
        args: List<String>,
        name: String
    ): List<String> {
        // Replaces every occurrence of STRINGS[11] in each argument and returns a new list,
        // leaving args unchanged.
        return args.map {
            it.replace(
                STRINGS[11], name
            )
        }
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        // Only one-character chunks get this extra xor with 0x69 before decode; longer chunks pass
        // through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x69).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven characters, so index 8 uses the mask for index 1. With
            // key 36, the character is then xored with 36 xor 86, which is 114.
            val mask = when (i % 7) {
                0 -> 59
                1 -> 86
                2 -> 51
                3 -> 43
                4 -> 27
                5 -> 1
                else -> 105
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the shared canonical instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
