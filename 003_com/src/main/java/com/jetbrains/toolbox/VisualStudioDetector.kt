/*
 * Collects Visual Studio installations from three sources in one onScanFinished pass. First it
 * walks subkeys of one registry path in both hives and both registry views, works out an install
 * folder for each, and hands qualifying folders to indexFile. Next it reads per-id folders under a
 * second key in HKLM and adds a result wherever the main executable exists. Last it adds one
 * result per instance from VisualStudio2017.listInstances, plus one per matching cache-folder
 * entry. All key paths, value names and message texts come from the companion's strings table,
 * which is built once when the companion initialises.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class VisualStudioDetector(): AbstractFileIndexer() {
    override fun onScanFinished() {
        val preferredHive = RegistryHive.RegistryHive_HKLM
        val secondaryHive = RegistryHive.RegistryHive_HKCU
        // HKCU is visited before HKLM, each in the x64 view and then the other view. Nothing here
        // skips a subkey already seen in another hive or view, so such a subkey reaches indexFile
        // once per place it appears.
        for(hive in listOf(secondaryHive,preferredHive)) {
            for (arch in listOf(true, false)) {
                val path = strings[3]
                for (sub in WindowsSystemHelper.listRegistrySubkeys(hive,path, isX64 = arch)) {
                    // Only subkeys for which isIgnored returns true are read further.
                    if (isIgnored(sub)) {
                        val location1 =
                            WindowsSystemHelper.readRegistryValue(hive,"$path\\$sub", strings[7], isX64 = arch)
                        // When the location value is empty, the folder is taken two levels above a
                        // stored executable that exists. For example, C:\A\B\app.exe gives C:\A. A
                        // missing or empty executable value gives an empty folder, which the check
                        // below rejects.
                        val location2 = if (location1.isEmpty()) {
                            val executablePath =
                                WindowsSystemHelper.readRegistryValue(hive,"$path\\$sub", strings[5], isX64 = arch)
                            if (executablePath.isNotEmpty()) {
                                val executable = File(executablePath)
                                if (executable.exists()) {
                                    executable.parentFile.parent
                                } else {
                                    ""
                                }
                            } else {
                                ""
                            }
                        } else {
                            location1
                        }

                        val version = WindowsSystemHelper.readRegistryValue(hive,"$path\\$sub", strings[29], isX64 = arch)
                        val brand =
                            WindowsSystemHelper.readRegistryValue(hive,"$path\\$sub", strings[6], isX64 = arch)
                        // The folder must exist, and both version and brand must be non-empty. The
                        // label is read only after this check passes, and it is passed on even
                        // when it is empty.
                        if (location2!="" && File(location2).exists() && version!="" && brand!="") {
                            W7.i.b("${strings[9]}$location2 $version${strings[22]}$brand)")
                            val label = WindowsSystemHelper.readRegistryValue(hive,"$path\\$sub", strings[10], isX64 = arch)
                            indexFile(
                                location2,
                                label,
                            )
                        }
                    }
                }
            }
        }

        val pathToMainExecutable = strings[11]
        val visualStudio2017Key = strings[32]
        // This key is read only in HKLM, but in both registry views.
        for(arch in listOf(true,false)) {
            for (visualStudio2017Id in WindowsSystemHelper.listRegistrySubkeys(preferredHive,visualStudio2017Key, isX64 = arch)) {
                val location2 = WindowsSystemHelper.readRegistryValue(preferredHive,visualStudio2017Key + "" + visualStudio2017Id, strings[19], isX64 = arch)
                // Ids with no stored folder, or a folder that no longer exists, are skipped
                // silently.
                if(location2!="" && File(location2).exists()) {
                    val vsPath = File(location2,pathToMainExecutable)
                    // An existing folder that lacks the main executable is skipped, and the scan
                    // moves on to the next id.
                    if(!vsPath.exists()) {
                        W7.i.b("${strings[23]}$location2${strings[18]}$vsPath${strings[15]}")
                        continue
                    }
                    W7.i.b("${strings[24]}$visualStudio2017Id${strings[20]}$location2")
                    // The id is mapped to a friendlier name through LookupTables, and the raw id
                    // is used when it has no entry.
                    val displayName = LookupTables.lookupTable[visualStudio2017Id] ?: visualStudio2017Id
                    val brand = "${strings[30]}$displayName"
                    addResult(VisualStudioInstallation.create(vsPath, version = visualStudio2017Id, flavor = "", instance = null, displayName = brand))

                    for(flavor in WindowsSystemHelper.listRegistrySubkeys(secondaryHive,visualStudio2017Key, isX64 = arch)) {
                        if(flavor.startsWith(visualStudio2017Id) && !flavor.startsWith(visualStudio2017Id + "") && flavor != visualStudio2017Id) {
                            val flavorSuffix = flavor.drop(visualStudio2017Id.length)
                            W7.i.b("${strings[8]}$flavorSuffix")
                            addResult(VisualStudioInstallation.create(vsPath, version = visualStudio2017Id, flavor = flavorSuffix, instance = null, displayName = brand))
                        }
                    }

                }
            }
        }

        // Each instance is reported first, then checked: the install folder must exist, and then
        // the main executable inside it.
        for(instance in VisualStudio2017.listInstances()) {
            W7.i.b("${strings[4]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[17]}${instance.installPath}")
            if(File(instance.installPath).exists()) {
                val mainExecutable = File(instance.installPath, strings[21])
                if (mainExecutable.exists()) {
                    // The base result for the instance carries an empty flavor. Further results
                    // reuse the same executable, version and instance id.
                    addResult(VisualStudioInstallation.create(mainExecutable, version = instance.version, flavor = "", instance = instance.instanceId.toString(), displayName = instance.displayName.toString()))

                    // further flavors of this instance come from matching entries of the cache folder
                    val indexDataFolder =
                        File(AppDirectories.instance.cacheDirPath).resolve(strings[27]).resolve(strings[28])
                    W7.i.b("${indexDataFolder.path}")
                    val versionParts = instance.version.split(*charArrayOf())
                    if (versionParts.size >= 2) {
                        val fileVersionPrefix = versionParts[0] + "" + versionParts[1] + "" + instance.instanceId
                        val files =
                            indexDataFolder.listFiles(PatternDirectoryFilter(fileVersionPrefix))
                                ?.map(File::getName)?.toList() ?: listOf()
                        for(file in files) {
                            // The entry named exactly the prefix is the base instance and is
                            // skipped. With prefix P, a folder holding P and PExp yields a single
                            // flavor, Exp.
                            if(file != fileVersionPrefix && file.startsWith(fileVersionPrefix)) {
                                val flavorOfThisInstance = file.drop(fileVersionPrefix.length)
                                W7.i.b("${strings[0]}${indexDataFolder.resolve(file).path}")
                                addResult(VisualStudioInstallation.create(mainExecutable, version = instance.version.toString(), flavor = flavorOfThisInstance, instance = instance.instanceId.toString(), displayName = instance.displayName.toString()))
                            }
                        }
                    }
                } else {
                    W7.i.c("${strings[12]}${mainExecutable.path}${strings[26]}${strings[14]}${instance.installPath}${strings[13]}")
                }
            } else {
                W7.i.c("${strings[1]}${instance.installPath}${strings[31]}")
            }
        }
    }

    /**
     * The table is filled when the companion initialises, before onScanFinished can index into it.
     */
    companion object {
        // text table, decoded once from two masked segments
        private val strings: Array<String> = decodeTable()

        /**
         * The table has 35 slots. The second segment starts writing at the index the first one
         * returned, so the two segments fill consecutive slots.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(35)
            var index = 0
            index = decodeSegment("", '\u0011'.code, table, index)
            decodeSegment("", '\u000b'.code, table, index)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // each entry is preceded by a char holding its length; the first length is given
        private fun decodeSegment(source: String, firstLength: Int, table: Array<String?>, start: Int): Int {
            // position starts at -1 so that the increment at the top of each pass skips the length
            // char in front of every entry except the first. After an entry is read, the char at
            // the new position gives the next length. The loop returns the next free table index
            // once the source is used up.
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = unmask(1, prepare(source.substring(position, position + length)))
                position += length
                if (position < source.length) {
                    length = source[position].code
                } else {
                    return index
                }
            }
        }

        /**
         * Single-char entries get one extra XOR before unmask runs. Longer entries pass through
         * unchanged.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt chosen by the char's index modulo 7, so the salts
         * repeat every seven chars.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 122
                    1 -> 86
                    2 -> 121
                    3 -> 97
                    4 -> 88
                    5 -> 27
                    else -> 55
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal entries share one String instance.
            return String(chars).intern()
        }
    }
}
