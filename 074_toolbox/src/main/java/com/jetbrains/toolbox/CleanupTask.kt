/*
 * Collects installed-application entries in three passes inside finishScan. The first pass reads
 * per-application records from HKCU and HKLM and hands qualifying folders to scanPath. The second
 * pass reads install paths under a second HKLM path and turns each one into an entry. The third
 * pass turns instances reported by VisualStudio2017 into entries. Entries go to addValidItem,
 * inherited from AppScanner. All registry paths, value names and log texts are indexes into
 * decodedStrings, which the companion fills once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class CleanupTask(locals: ChannelFactory) : AppScanner(locals) {
    /**
     * The three passes run in a fixed order. A pass that finds nothing adds nothing, and the later
     * passes still run.
     */
    override fun finishScan() {
        for (h in listOf(
            RegistryHive.RegistryHive_HKCU,
            RegistryHive.RegistryHive_HKLM
        )) {
            // Each hive is read in both registry views, true first. A record present in both views
            // is therefore visited twice and may be scanned twice.
            for (wow6432 in listOf(true, false)) {
                for (key in Encoder.instance.listRegistrySubKeys(h, decodedStrings[22], wow6432)) {
                    // Only subkeys for which isIgnoredApp returns true have their values read. All
                    // other subkeys are skipped.
                    if (isIgnoredApp(key)) {
                        var installLocation =
                            Encoder.instance.readRegistryValue(h, decodedStrings[22] + "\\" + key, decodedStrings[30], wow6432)
                        if (installLocation.isEmpty()) {
                            val uninstallExePath = Encoder.instance.readRegistryValue(
                                h,
                                decodedStrings[22] + "\\" + key,
                                decodedStrings[16],
                                wow6432)
                            if (uninstallExePath.isNotEmpty() && File(uninstallExePath).exists()) {
                                // now go up to parent folder twice
                                installLocation = File(uninstallExePath).parentFile.parent
                            }
                        }
                        val displayIcon =
                            Encoder.instance.readRegistryValue(h, decodedStrings[22] + "\\" + key, decodedStrings[25], wow6432)
                        val displayName =
                            Encoder.instance.readRegistryValue(h, decodedStrings[22] + "\\" + key, decodedStrings[27], wow6432)
                        // All four conditions must hold. A record with an existing folder but an
                        // empty icon or display name is still skipped.
                        if (installLocation != "" && File(installLocation).exists() && displayIcon != "" && displayName != "") {
                            Logger.info("${decodedStrings[7]}$installLocation $displayIcon${decodedStrings[32]}$displayName)")
                            // scanPath receives the install folder plus one more value read from
                            // the same subkey.
                            scanPath(installLocation,
                                Encoder.instance.readRegistryValue(h, decodedStrings[22] + "\\" + key, decodedStrings[35], wow6432))
                        }
                    }
                }
            }
        }

        // File name expected inside each install path found by the second pass.
        val subkeyName = decodedStrings[10]
        for (wow6432 in listOf(true, false)) {
            for (entry in Encoder.instance.listRegistrySubKeys(
                RegistryHive.RegistryHive_HKLM,
                decodedStrings[21],
                wow6432)) {
                // Here the subkey name is appended to the base path directly. The first pass
                // inserts a backslash between them instead.
                val installPath =
                    Encoder.instance.readRegistryValue(RegistryHive.RegistryHive_HKLM, decodedStrings[21] + entry, decodedStrings[11], wow6432)
                // Empty or missing install paths are skipped without logging. A path lacking the
                // expected file is logged and skipped.
                if (installPath != "" && File(installPath).exists()) {
                    val pyCharmScriptFile = File(installPath, subkeyName)
                    if (!pyCharmScriptFile.exists()) {
                        Logger.info("${decodedStrings[9]}$installPath${decodedStrings[14]}" +
                                "$pyCharmScriptFile${decodedStrings[1]}")
                        continue
                    }
                    Logger.info("${decodedStrings[34]}" +
                                       "$entry${decodedStrings[24]}$installPath")
                    // ReplacementTable supplies a display prefix for known subkey names. Otherwise
                    // the subkey name itself is used.
                    val prefix = ReplacementTable.replacements[entry] ?: entry
                    val displayName = "${decodedStrings[23]}$prefix"
                    // The entry is created with an empty extra-version string and a null fourth
                    // argument.
                    val badItem = EntryFactory.create(pyCharmScriptFile, entry, "", null, displayName)
                    addValidItem(badItem)

                    for (subKey2 in Encoder.instance.listRegistrySubKeys(
                        RegistryHive.RegistryHive_HKCU,
                        decodedStrings[21],
                        wow6432)) {
                        if (subKey2.startsWith(entry) && !subKey2.startsWith(entry + "")) {
                            if (subKey2 == entry) continue
                            val cdVersion = subKey2.substring(entry.length)
                            Logger.info("${decodedStrings[33]}$cdVersion")
                            val userEntry = EntryFactory.create(pyCharmScriptFile, entry, cdVersion, null, displayName)
                            addValidItem(userEntry)
                        }
                    }
                }
            }
        }

        // The displayName field is treated as the folder to check on disk. installationPath
        // becomes the last argument to EntryFactory.create.
        for (scanResult in VisualStudio2017.instance.enumerateInstances()) {
            Logger.info("${decodedStrings[26]}${scanResult.instanceId} ${scanResult.installationPath} " +
                               "${scanResult.installationVersion}${decodedStrings[18]}${scanResult.displayName}")
            if (!File(scanResult.displayName).exists()) {
                Logger.b("${decodedStrings[19]}${scanResult.displayName}${decodedStrings[5]}")
                continue
            }
            // An instance whose folder or expected child file is missing is logged through
            // Logger.b and skipped.
            val installPath = File(scanResult.displayName, decodedStrings[4])
            if (!installPath.exists()) {
                Logger.b("${decodedStrings[8]}${installPath.path}${decodedStrings[15]}" +
                                   "${decodedStrings[29]}${scanResult.displayName}${decodedStrings[12]}")
                continue
            }
            // The instance's own entry, with an empty extra version, is added before any extension
            // folders are looked at.
            val entry = EntryFactory.create(installPath,
                scanResult.installationVersion,
                "",
                scanResult.instanceId.toString(),
                scanResult.installationPath.toString())
            addValidItem(entry)
            // Extension folders are searched two levels below ToolboxPaths.envDataPath.
            val extensionDir = File(ToolboxPaths.envDataPath)
            val extensionInstallPath =
                FileUtils.resolveChild(FileUtils.resolveChild(extensionDir, decodedStrings[20]), decodedStrings[3])
            Logger.info(extensionInstallPath.path)
            val ver = scanResult.installationVersion.split(*charArrayOf())
            // Versions yielding fewer than two parts add no extension entries. Otherwise the
            // filter is the first two parts followed by the instance id.
            if (ver.size >= 2) {
                val filterStr = ver[0] + "" + ver[1] + "" + scanResult.instanceId
                // listFiles returns null when the folder is missing or unreadable, and that null
                // becomes an empty list.
                val foundSubdirs = extensionInstallPath.listFiles(PatternDirectoryFilter(filterStr))?.map { it.name }?.toList() ?: emptyList()
                for (subKey in foundSubdirs) {
                    // A folder named exactly the filter is skipped. For any other match, the text
                    // after the filter becomes the extra version: with filter F and folder Fx,
                    // cdVersion is x.
                    if (subKey == filterStr || !subKey.startsWith(filterStr)) {
                        continue
                    }
                    val cdVersion = subKey.substring(filterStr.length)
                    Logger.info("${decodedStrings[28]}${FileUtils.resolveChild(extensionInstallPath, subKey).path}")
                    val baseCETEntry = EntryFactory.create(installPath,
                        scanResult.installationVersion,
                        cdVersion,
                        scanResult.instanceId.toString(),
                        scanResult.installationPath.toString())
                    addValidItem(baseCETEntry)
                }
            }
        }
    }

    companion object {
        /**
         * Built once at class initialisation. finishScan only reads it, at indexes up to 35,
         * within the array size of 36.
         */
        private val decodedStrings: Array<String> = decodeStrings()

        // Unpacks the string table: length-prefixed chunks from two blobs, each XOR-masked
        private fun decodeStrings(): Array<String> {
            val result = Array(36) { "" }
            var count = 0
            var blob = ""
            var chunkLength = 14
            var key = 77
            var lastBlob = false
            var pos = -1
            // Each pass decodes the chunk starting one character after pos into the next slot. The
            // character right after the chunk then supplies, through its code, the next chunk's
            // length.
            while (true) {
                pos++
                result[count++] = unmask(key, flipSingle(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < blob.length) {
                    chunkLength = blob[pos].code
                    continue
                }
                // When the first blob is used up, the loop restarts on the second blob with its
                // own starting length and key. After the second blob, the table is returned.
                if (lastBlob) {
                    return result
                }
                blob = ""
                chunkLength = 31
                key = 13
                lastBlob = true
                pos = -1
            }
        }

        /**
         * Only a one-character chunk is altered, by XOR with 0x7f. Longer chunks pass through
         * unchanged.
         */
        private fun flipSingle(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a salt that repeats every seven positions. For
         * example, index 8 uses salt 20 because 8 % 7 is 1. intern returns the canonical shared
         * String.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 39
                    1 -> 20
                    2 -> 120
                    3 -> 104
                    4 -> 117
                    5 -> 86
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
