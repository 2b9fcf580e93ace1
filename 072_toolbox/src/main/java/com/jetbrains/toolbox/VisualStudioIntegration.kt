/*
 * Finds installed development tools on Windows from three sources, in a fixed order, once the
 * inherited scan finishes. First it walks the sub keys of one registry key in HKCU and HKLM, in
 * both registry views. For each, it reads an install path, a display name and an instance id, and
 * passes complete entries to scanPath. Next it lists HKLM sub keys under a second key and
 * registers one base entry per existing install directory, plus postfixed entries for matching
 * HKCU sub keys. Finally it registers each instance returned by VisualStudio2017.getInstances(),
 * along with local data folders whose names extend that instance's expected folder name. All key
 * names, value names and log texts are read by index from the strings table, which the companion
 * fills once.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sV
import com.jetbrains.toolbox.Logger

/**
 * Overrides only onScanFinished and reports everything it finds through the inherited addPlugin
 * and scanPath.
 */
class VisualStudioIntegration : PluginScanner() {


    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Decodes the two blocks in order, so the second block's entries take indexes after the
         * first block's; every strings[n] lookup below depends on that order, and the highest
         * index used is 34.
         */
        private fun decodeStrings(): Array<String> {
            val table = ArrayList<String>(35)
            decodeBlock("", 104, table)
            decodeBlock("", 91, table)
            return table.toTypedArray()
        }

        // Each entry after the first is preceded by a char holding its length; the first entry is 11 chars long
        private fun decodeBlock(block: String, key: Int, table: MutableList<String>) {
            // The first entry has a fixed length of 11; each later entry's length is the code of
            // the char just before it, which is then skipped: the char at 11 gives n, and that
            // entry spans 12 to 11+n.
            var start = 0
            var entryLength = 11
            while (true) {
                table.add(decode(key, block.substring(start, start + entryLength).toCharArray()))
                start += entryLength
                if (start >= block.length) return
                entryLength = block[start].code
                start++
            }
        }

        /**
         * Each char is XORed with the key XORed again with a mask picked by index mod 7, so index
         * 7 reuses index 0's mask; with key 104 at index 0 the char is XORed with 104 xor 103 =
         * 15.
         */
        private fun decode(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 7
                    2 -> 123
                    3 -> 35
                    4 -> 127
                    5 -> 20
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns one shared instance for equal strings.
            return String(chars).intern()
        }
    }

    /**
     * Runs the registry instance pass, then the base install pass, then the VisualStudio2017
     * instance pass; all three add to the same plugin list.
     */
    override fun onScanFinished() {
        // Scan both registry views of each hive
        for (currentRegHive in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
            // Each view is listed separately, so a sub key present in both views is handled once
            // per view.
            for (is64Reg in listOf(true, false)) {
                for (vsVersion in ShellShortcuts.listRegistrySubKeys(
                    currentRegHive,
                    strings[5],
                    is64Reg
                )) {
                    // Only handle sub keys the scanner accepts
                    if (!isExcluded(vsVersion)) continue
                    // Get install path
                    var installPath =
                        ShellShortcuts.readRegistryString(
                            currentRegHive,
                            strings[5] + "\\" + vsVersion,
                            strings[27],
                            is64Reg
                        )
                    // With a stored value such as C:\a\b\c, getParentFile gives C:\a\b and
                    // getParent gives C:\a; a value pointing to a file that does not exist leaves
                    // the path empty.
                    if (installPath.isEmpty()) {
                        // fallback to two levels above the path stored in another value
                        val templateTree =
                            ShellShortcuts.readRegistryString(
                                currentRegHive,
                                strings[5] + "\\" + vsVersion,
                                strings[33],
                                is64Reg
                            )
                        installPath = if (templateTree.isNotEmpty()) {
                            val templatePath = File(templateTree)
                            if (templatePath.exists()) {
                                templatePath.getParentFile().getParent()
                            } else {
                                ""
                            }
                        } else {
                            ""
                        }
                    }

                    // Get display name
                    val displayName = ShellShortcuts.readRegistryString(
                        currentRegHive,
                        strings[5] + "\\" + vsVersion,
                        strings[25],
                        is64Reg
                    )

                    // Get instance id
                    val instanceId = ShellShortcuts.readRegistryString(
                        currentRegHive,
                        strings[5] + "\\" + vsVersion,
                        strings[26],
                        is64Reg
                    )
                    // Skip if any values are missing
                    if (installPath == "" || !File(installPath).exists() || displayName == "" || instanceId == "") continue

                    // The second argument to scanPath is another value read from the same sub key,
                    // and it is not checked for emptiness first.
                    Logger.info(strings[15] + installPath + " " + displayName + strings[14] + instanceId + ")")
                    scanPath(
                        installPath,
                        ShellShortcuts.readRegistryString(
                            currentRegHive,
                            strings[5] + "\\" + vsVersion,
                            strings[20],
                            is64Reg
                        )
                    )
                }
            }
        }

        // Scan for VCInstalls
        for (is64Reg in listOf(true, false)) {
            // Sub key names are appended to this key without a backslash, unlike in the first
            // pass.
            val regVCKey = strings[17]
            for (vcInstall in ShellShortcuts.listRegistrySubKeys(
                RegistryHive.RegistryHive_HKLM,
                regVCKey,
                is64Reg
            )) {
                val vcInstallDir = ShellShortcuts.readRegistryString(
                    RegistryHive.RegistryHive_HKLM,
                    regVCKey + vcInstall,
                    strings[22],
                    is64Reg
                )
                // Install directories that are empty or missing on disk produce no entries.
                if (vcInstallDir == "" || !File(vcInstallDir).exists()) continue

                // Base VCInstall
                val vcBasePath = File(vcInstallDir, strings[13])
                // When the expected file under the install directory is missing, the directory is
                // only logged and gets neither the base entry nor any postfixed entries.
                if (!vcBasePath.exists()) {
                    Logger.info(strings[2] + vcInstallDir + strings[12] + vcBasePath + strings[0])
                    continue
                }

                Logger.info(strings[24] + vcInstall + strings[31] + vcInstallDir)

                // Uses ConstantTable.table's entry for the sub key name when there is one, and
                // otherwise the sub key name itself, after a fixed prefix.
                val vcDisplayName = strings[18] + (ConstantTable.table[vcInstall] ?: vcInstall)
                // The base entry has an empty postfix and a null instance id.
                addPlugin(Lookup.create(vcBasePath, vcInstall, "", null, vcDisplayName))

                // Check for version specific subversions
                val vcVersions = ShellShortcuts.listRegistrySubKeys(
                    RegistryHive.RegistryHive_HKCU,
                    regVCKey,
                    is64Reg
                )

                // These names come from HKCU, even though the outer loop lists HKLM, and use the
                // same view flag.
                for (vcInstallVersion in vcVersions) {
                    // Skip if not a sub version
                    if (false == vcInstallVersion.startsWith(vcInstall) || vcInstallVersion.startsWith(
                            vcInstall + ""
                        ) || vcInstallVersion == vcInstall
                    ) {
                        continue
                    }

                    // The postfix is whatever follows the base name; for a base "A1" and a name
                    // "A1b" it is "b".
                    val postFix = vcInstallVersion.substring(vcInstall.length)
                    Logger.info(strings[32] + postFix)
                    addPlugin(Lookup.create(vcBasePath, vcInstall, postFix, null, vcDisplayName))
                }
            }
        }

        //For each found instance, validate it's install path
        for (instance in VisualStudio2017.getInstances()) {
            // Logs each instance before any checks, so skipped instances still show up in the log.
            Logger.info(strings[8] + instance.getInstanceId() + " " + instance.getDisplayName() + " " + instance.getVersion() + strings[16] + instance.getInstallPath())

            // Instances whose install path is missing are only warned about.
            if (!File(instance.getInstallPath()).exists()) {
                Logger.warn(strings[29] + instance.getInstallPath() + strings[34])
                continue
            }
            // Check for existence of the instance file
            val instanceFile =
                File(instance.getInstallPath(), strings[23])

            // This file must exist; it is also the base path for every entry added for this
            // instance.
            if (!instanceFile.exists()) {
                Logger.warn(strings[10] + instanceFile.getPath() + strings[30] + strings[28] + instance.getInstallPath() + strings[3])
                continue
            }

            // The main entry carries the instance's version, an empty postfix, and its id and
            // display name as strings.
            addPlugin(Lookup.create(instanceFile, instance.getVersion(), "", instance.getInstanceId().toString(), instance.getDisplayName().toString()))


            // Scan the local data folder for supplementary installs
            val vsLocalData =
                File(AppDirs.localDataPath)
            // Resolves the folder two levels below AppDirs.localDataPath, using two names from the
            // table.
            val vsLocalFolder = FileUtils.resolveFile(
                FileUtils.resolveFile(
                    vsLocalData, strings[6]
                ), strings[11]
            )
            Logger.info(vsLocalFolder.getPath())
            val vsParts = instance.getVersion().split(*charArrayOf())
            // Versions that split into fewer than two parts get no local folder entries, though
            // their main entry has already been added.
            if (vsParts.size < 2) continue
            // Joins the first two version parts and the instance id with no separator; parts "15"
            // and "0" with id "abc" give "150abc".
            val expectedVsFolder: String = vsParts[0] + "" + vsParts[1] + "" + instance.getInstanceId()
            // listFiles returns null when the folder cannot be listed, and the next line turns
            // that into an empty list.
            val vsReleaseInstalls = vsLocalFolder.listFiles(NamedDirectoryFilter(expectedVsFolder))
            val names = vsReleaseInstalls?.map { it.name }?.let { sV.f(it) } ?: emptyList()
            for (foundFolder in names) {
                // Skip ourselves
                if (foundFolder != expectedVsFolder && foundFolder.startsWith(
                        expectedVsFolder
                    )
                ) {
                    val postFix = foundFolder.substring(expectedVsFolder.length)
                    Logger.info(strings[4] + FileUtils.resolveFile(
                        vsLocalFolder,
                        foundFolder
                    ).getPath())
                    // Every extra entry reuses the instance's file, version, id and display name,
                    // and differs only in its postfix.
                    addPlugin(
                        Lookup.create(
                            instanceFile,
                            instance.getVersion(),
                            postFix,
                            instance.getInstanceId().toString(),
                            instance.getDisplayName().toString()
                        )
                    )
                }
            }
        }
    }
}
