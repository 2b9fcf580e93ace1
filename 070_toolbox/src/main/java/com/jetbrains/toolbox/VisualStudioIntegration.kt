/*
 * Collects application items in three passes. First it walks subkeys of both registry hives,
 * resolves an install directory for each one and hands it to scanDirectory. Second, it reads
 * directories from another HKLM key and adds an item for each directory that holds the expected
 * file, plus one for each matching per-user subkey. Third, it asks VisualStudio2017 for its
 * instances and adds one item per instance and one per matching template folder. Every registry
 * name, value name and log text comes from the companion's strings table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.b.pO
import org.tinylog.kotlin.Logger

class VisualStudioIntegration(locals: AppContext) : AppScanner(locals) {

    override fun finishScan() {

        val hklm = RegistryHive.RegistryHive_HKLM
        val hkcu = RegistryHive.RegistryHive_HKCU

        // Runs four passes: HKCU and then HKLM, each read once with isX86 true and once with it
        // false.
        for (hive in listOf(hkcu, hklm)) for (isX86 in listOf(true, false)) {
            val kkey = strings[26]
            for (guid in WindowsRegistry.listSubKeys(hive, kkey, isX86)) {
                // Only subkeys for which isExcludedApp returns true are examined.
                if (isExcludedApp(guid)) {
                    var displayName = WindowsRegistry.readValue(hive, kkey + '\\' + guid,
                            strings[10], isX86)
                    var installLocation: String? = if (displayName.isNotEmpty()) displayName else ""
                    if (installLocation == "") {
                        displayName = WindowsRegistry.readValue(hive, kkey + '\\' + guid, strings[21],
                                isX86)
                        // As a fallback, a second value is read as a file path and the install
                        // location becomes the file's grandparent directory. For example,
                        // C:\a\b\c.exe gives C:\a. If the file is missing, the location is empty.
                        installLocation = if (displayName.isNotEmpty())
                            (if (File(displayName).exists())
                                File(displayName).parentFile.parent
                            else "")
                        else ""
                    }

                    val releaseType = WindowsRegistry.readValue(hive, kkey + '\\' + guid,
                            strings[32],
                            isX86)
                    val productName = WindowsRegistry.readValue(hive,
                            kkey + '\\' + guid, strings[27],
                            isX86)

                    // An entry needs an existing directory and a non-empty release type and
                    // product name. Otherwise it is skipped without logging.
                    if (installLocation == null ||
                            installLocation == "" ||
                            !(File(installLocation).exists()) ||
                            releaseType == "" ||
                            productName == "") {
                        continue
                    }

                    Logger.info(strings[3] +
                        installLocation + ' ' +
                        releaseType + strings[13] +
                        productName + ')')

                    val hexDwordVersion = WindowsRegistry.readValue(hive,
                            kkey + '\\' + guid, strings[34], isX86)

                    scanDirectory(installLocation, hexDwordVersion)
                }
            }
        }

        val vs2017key = strings[17]
        val vcvars = strings[35]

        // The second pass lists HKLM subkeys only. Each subkey name is passed on as key to
        // createItem and to the PairTable lookup.
        for (isX86 in listOf(true, false)) {
            for (key in WindowsRegistry.listSubKeys(hklm, vs2017key, isX86)) {
                val vsd = WindowsRegistry.readValue(hklm,
                        vs2017key + "" + key, strings[4], isX86)
                if (vsd != "" && File(vsd).exists()) {
                    val vcvars32file = File(vsd, vcvars)
                    // A directory without the expected file is logged and skipped, so no item is
                    // made for it.
                    if (!vcvars32file.exists()) {
                        Logger.info(
                                strings[33] + vsd +
                                strings[19] +
                                        vcvars32file.toString()
                                        + strings[9]
                        )
                        continue
                    }

                    Logger.info(strings[24] + key + strings[7] + vsd)

                    // PairTable maps a key to its paired name. A key with no entry is paired with
                    // itself.
                    val pairedEdition = strings[11] + (PairTable.pairs[key] ?: key)

                    var localItem = ApplicationTypes.createItem(vcvars32file, key, "",
                            null, pairedEdition)
                    addItem(localItem)

                    // Per-user HKCU subkeys that extend the key each add one more item with the
                    // same file and pairing. The branch is the rest of the subkey name after the
                    // key.
                    for (subVersion in WindowsRegistry.listSubKeys(hkcu, vs2017key, isX86)) {
                        if (subVersion.startsWith(key)
                                && !subVersion.startsWith(key + "")
                                && subVersion != key
                        ) {
                            val branch = subVersion.drop(key.length)
                            Logger.info(strings[6] + branch)
                            localItem = ApplicationTypes.createItem(vcvars32file, key, branch,
                                    null, pairedEdition)
                            addItem(localItem)
                        }
                    }
                }
            }
        }

        // In the third pass, the instance's displayName is used as the directory that holds the
        // file, and installationPath becomes the last createItem argument.
        for (instance in VisualStudio2017.instance.findInstances()) {
            Logger.info(strings[30] + instance.instanceId + ' ' +
                    instance.installationPath + ' ' +
                    instance.installationVersion + strings[12] +
                    instance.displayName)

            if (!(File(instance.displayName)).exists()) {
                Logger.b(strings[18] +
                        instance.displayName + strings[28])
                continue
            }

            val vcvars32file = File(instance.displayName,
                    strings[22])

            // A missing file is logged and skipped, just like a missing directory above.
            if (!vcvars32file.exists()) {
                Logger.b(strings[20] + vcvars32file.path + strings[25] +
                        strings[5] + instance.displayName + strings[8])
                continue
            }

            var localItem = ApplicationTypes
                    .createItem(
                            vcvars32file,
                            instance.installationVersion,
                            "",
                            instance.instanceId.toString(),
                            instance.installationPath.toString()
                    )

            addItem(localItem)

            // Template folders are looked up two path levels below the local app data directory.
            val props = File(ToolboxDirs.defaultDirs.localAppDataPath)
            val templatesDir = FileUtils.resolveFile(
                    FileUtils.resolveFile(props, strings[14]),
                    strings[31])

            Logger.info(templatesDir.path)
            val versions = instance.installationVersion.split(*charArrayOf())

            // Only versions with at least two parts can build the folder prefix. Other instances
            // keep just their base item.
            if (versions.size < 2) {
                continue
            }

            val version = versions[0] + "" + versions[1] +
                    "" + instance.instanceId

            // A null listing, as happens for a missing or unreadable directory, gives no folders.
            for (cppTemplates in templatesDir.listFiles(
                    DirectoryPatternFilter(version) as FileFilter
            )?.map {
                it.name
            }
            ?.let { pO.f(it) } ?: emptyList())
            {
                // The folder named exactly version is skipped. Each longer folder adds an item
                // whose postfix is the rest of its name; for example, version followed by Exp
                // gives Exp.
                if (cppTemplates == version ||
                        !cppTemplates.startsWith(version)
                ) continue

                val postfix = cppTemplates.drop(version.length)
                Logger.info(strings[16] +
                        FileUtils.resolveFile(templatesDir, cppTemplates).path)

                localItem = ApplicationTypes.createItem(vcvars32file,
                        instance.installationVersion, postfix,
                        instance.instanceId.toString(), instance.installationPath.toString())

                addItem(localItem)
            }
        }


    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Each encoded block is a run of chunks, every chunk after the first prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(36)
            var count = 0
            // Two blocks fill the table in order. The first starts with a 20-character chunk
            // decoded under key 26, the second with a 15-character chunk under key 102. Together
            // they must yield exactly 36 chunks: more would overflow the array, and fewer would
            // leave nulls behind the cast.
            for ((data, firstLength, key) in listOf(Triple("", '\u0014', 26), Triple("", '\u000f', 102))) {
                var chunkLength = firstLength.code
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, mask(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra XOR with 0x59 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 56
                    1 -> 1
                    2 -> 48
                    3 -> 14
                    4 -> 10
                    5 -> 27
                    else -> 89
                }
                // Each character is XORed with key xor salt, where the salt cycles through seven
                // values by position.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
