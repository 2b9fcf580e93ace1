/*
 * Finds installed applications through the Windows registry, the file system and the Visual Studio
 * 2017 instance list, then reports them through the base scanner's scanPath and addResult.
 * onScanFinished runs three independent passes in a fixed order. Every registry key, value name,
 * log text and file name comes from a string table that the companion object builds once, when the
 * class is first used. Each pass checks that paths exist before it reports a location.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class RegistryInstallScanner : BaseScanner() {

    companion object {
        /**
         * Every lookup in onScanFinished indexes this table, so each index must stay below 35 and
         * match the order in which the sections fill it.
         */
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table: two length-prefixed sections, each XOR-masked with its own key
        private fun decodeStrings(): Array<String> {
            // The capacity of 35 must cover both sections, because the unchecked cast below
            // assumes that every slot was filled.
            val result = arrayOfNulls<String>(35)
            var count = 0
            // The second section starts writing at the index where the first one stopped.
            count = decodeSection("", 16, 63, result, count)
            decodeSection("", 11, 95, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * The first chunk is firstLength chars long, and each later chunk is preceded by one char
         * whose code gives its length. Returns the next free index. Example: with firstLength 3
         * and a code of 2 at offset 3, the chunks are offsets 0..3 and 4..6.
         */
        private fun decodeSection(encoded: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            while (true) {
                out[count++] = decode(key, prepare(encoded.substring(offset, offset + length)))
                offset += length
                if (offset >= encoded.length) {
                    return count
                }
                length = encoded[offset].code
                offset++
            }
        }

        /**
         * A one-char chunk gets an extra XOR with 0x2e. Longer chunks pass through unchanged.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that cycles through seven values by position. For
         * example, index 8 gives 8 % 7 = 1, which selects 87.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 24
                    1 -> 87
                    2 -> 106
                    3 -> 119
                    4 -> 33
                    5 -> 23
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override fun onScanFinished() {
        for (hive in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
            // Both registry views are read for each hive. By the parameter name, true selects the
            // WOW6432Node view.
            for (useWow6432Node in listOf(true, false)) {
                val path = strings[15]
                for (subKey1 in WindowsShell.listRegistrySubKeys(hive, path, useWow6432Node)) {
                    if (isExcluded(subKey1)) {
                        // The directory value is preferred. If it is empty, the fallback value
                        // names a file, and that file's grandparent directory is used: a file at
                        // C:\A\B\c.exe gives C:\A.
                        val primaryDirValue = WindowsShell.readRegistryValue(hive, "$path\\$subKey1", strings[30], useWow6432Node)
                        val appPath = if (primaryDirValue.isNotEmpty()) primaryDirValue else {
                            val fallbackValue = WindowsShell.readRegistryValue(hive, "$path\\$subKey1", strings[16], useWow6432Node)
                            if (fallbackValue.isNotEmpty()) {
                                var appDataPath: String
                                var appDataFile = File(fallbackValue)
                                if (appDataFile.exists()) {
                                    appDataFile = appDataFile.parentFile
                                    appDataPath = appDataFile.parent
                                } else {
                                    appDataPath = ""
                                }
                                appDataPath
                            } else {
                                ""
                            }
                        }
                        val label = WindowsShell.readRegistryValue(hive, "$path\\$subKey1", strings[6], useWow6432Node)
                        val detail = WindowsShell.readRegistryValue(hive, "$path\\$subKey1", strings[3], useWow6432Node)
                        // A location is reported only when the path exists on disk and both
                        // descriptive values are non-empty.
                        if (appPath != "" && File(appPath).exists() && label != "" && detail != "") {
                            W7.i.b(strings[29] + appPath + " " + label + strings[21] + detail + ")")
                            scanPath(appPath, WindowsShell.readRegistryValue(hive, "$path\\$subKey1", strings[27], useWow6432Node))
                        }
                    }
                }
            }
        }

        val /* HKEY_LOCAL_MACHINE */ hklmHive = RegistryHive.RegistryHive_HKLM
        val /* HKEY_CURRENT_USER */ hkcuHive = RegistryHive.RegistryHive_HKCU

        val productsKey = strings[12]
        val sharedDirName = strings[14]


        // Product keys are listed only under HKLM. HKCU is read only for the per-user variants
        // below.
        for (useWow6432Node in listOf(true, false)) {
            for (subKey1 in WindowsShell.listRegistrySubKeys(hklmHive, productsKey, useWow6432Node)) {
                val installDir = WindowsShell.readRegistryValue(hklmHive, productsKey + "" + subKey1, strings[9], useWow6432Node)
                if (installDir == "" || !File(installDir).exists()) {
                    continue
                }
                val sharedDir = File(installDir, sharedDirName)
                // Installs without the shared subdirectory are logged and produce no result.
                if (!sharedDir.exists()) {
                    W7.i.b(strings[20] + installDir + strings[4] + sharedDir + strings[22])
                           continue
                }

                W7.i.b(strings[23] + subKey1 + strings[1] + installDir)
                // The description uses ConstantMap's name for the key when one exists, and
                // otherwise the raw key.
                val desc = strings[17] + (ConstantMap.map[subKey1] ?: subKey1)
                // The base result has an empty suffix. Later results for this key reuse the same
                // directory and description.
                addResult(FileResult.create(sharedDir, subKey1, "", null, desc))

                for (subKey2 in WindowsShell.listRegistrySubKeys(hkcuHive, productsKey, useWow6432Node)) {
                    if (!subKey2.startsWith(subKey1) || subKey2.startsWith(subKey1 + "") || subKey2 == subKey1) {
                        continue
                    }
                    // The suffix is the text after the subKey1 prefix: subKey1 "X1" and subKey2
                    // "X1a" give "a".
                    val dataSuffix = subKey2.substring(subKey1.length)
                    W7.i.b(strings[18] + dataSuffix)
                    addResult(FileResult.create(sharedDir, subKey1, dataSuffix, null, desc))
                }
            }
        }

        for (i in VisualStudio2017.listInstances()) {
            W7.i.b(strings[34] + i.instanceId + " " + i.displayName + " " + i.version + strings[8] +  i.installPath)
            val markerFile = File(i.installPath, strings[32])
            // The install directory is checked before the marker file, so a missing directory logs
            // one warning and skips the instance.
            if (!File(i.installPath).exists()) {
                W7.i.c(strings[24] + i.installPath + strings[5])
                continue
            }
            if (!markerFile.exists()) {
                W7.i.c(strings[13] + markerFile.path + strings[0] + strings[7] + i.installPath + strings[11])
                continue
            }

            // Instance results store the instance id as the extra field and the display name as
            // the description.
            addResult(FileResult.create(markerFile, i.version, "", i.instanceId.toString(), i.displayName.toString()))

            // This cache directory holds per-instance folders whose names extend the prefix built
            // below.
            val appDataAppPath = File(AppPaths.cacheRootPath).resolve(strings[19]).resolve(strings[2])
            W7.i.b(appDataAppPath.path)

            val versionComponents = i.version.split(*charArrayOf())
            // Fewer than two version components means no prefix can be built, so the suffix search
            // is skipped.
            if (versionComponents.size < 2) {
                continue
            }
            // Example: components "15" and "0" with instance id "abc" give "150abc".
            val prefix = versionComponents[0] + "" + versionComponents[1] + "" + i.instanceId
            val subKeys =
                appDataAppPath.listFiles(PatternDirectoryFilter(prefix))
                    ?.map { it.name }
                    ?.toList() ?: listOf()
            for (subKey in subKeys) {
                // A folder named exactly the prefix is ignored. Only longer names yield a suffix.
                if (subKey != prefix && subKey.startsWith(prefix)) {
                    val dataSuffix = subKey.substring(prefix.length)
                    W7.i.b(strings[26] + appDataAppPath.resolve(subKey).path)
                    // Each matching folder adds another result on the same marker file that
                    // differs only in its suffix.
                    addResult(FileResult.create(markerFile, i.version.toString(), dataSuffix, i.instanceId.toString(), i.displayName.toString()))
                }
            }
        }
    }

}
