/*
 * Finds installations in three passes and hands each one to the PluginLoader base through
 * registerInstallation or addTool. The first pass walks the subkeys of a fixed registry path under
 * the current-user and local-machine hives. For each installed key it reads a path, a display name
 * and a version, and registers the path with a build value. The second pass lists local-machine
 * subkeys under another root and adds a tool for each listed directory that holds a marker file.
 * The third pass takes instances from VisualStudio2017.getInstances and adds a tool for each
 * instance that has the expected file, plus one more tool for each matching prefixed directory
 * under the app install path. Every registry name, value name and log text is taken from the
 * encodedStrings table, which the companion initializer builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.Zd7
import kotlin.Ze.ZEt
import org.tinylog.Za.ZVk

internal class VisualStudioScanner : PluginLoader()
{
    /**
     * A missing path, name, version or file skips only that entry, so the scan carries on through
     * every pass.
     */
    override fun scanInstallations() {

        val l = listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)

        for (hive in l) {
            // Each hive is queried twice, once with the flag passed as true and once as false, so
            // one key can reach registerInstallation twice.
            val wows = listOf(true, false)
            for (wow in wows) {
                val keyPath = encodedStrings[8]
                val keys = AppState.PathEncoder.listSubKeys(hive, keyPath, wow)
                for (key in keys) {
                    if (isInstalled(key)) {
                        val subKeyPath = "${keyPath}\\${key}"
                        val pathString =
                            AppState.PathEncoder.readValue(hive, subKeyPath, encodedStrings[4], wow)
                        var path = ""
                        if (pathString.isNotEmpty()) {
                            path = pathString
                        } else {
                            // When the direct path value is empty, the fallback value names a file
                            // and the root is two levels above it: a file at A/B/c yields A.
                            val fallbackString =
                                AppState.PathEncoder.readValue(hive, subKeyPath, encodedStrings[24], wow)
                            if (fallbackString.isNotEmpty()) {
                                val file = File(fallbackString)
                                if (file.exists()) {
                                    path = file.parentFile.parent
                                }
                            }
                        }
                        val displayName =
                            AppState.PathEncoder.readValue(hive, subKeyPath, encodedStrings[26], wow)
                        val version =
                            AppState.PathEncoder.readValue(hive, subKeyPath, encodedStrings[6], wow)


                        // An entry is dropped before logging unless its directory exists and both
                        // its display name and version are non-empty.
                        if (path != "" && File(path).exists()) {
                            if (displayName == "" || version == "") {
                                continue
                            }
                            ZVk.Zd.Zd(encodedStrings[16] + path + ' ' + displayName + encodedStrings[29] + version + ')')
                            val idePath = encodedStrings[0]
                            val buildString =
                                AppState.PathEncoder.readValue(hive, subKeyPath, idePath, wow)
                            // The build value is passed as read, even when it is empty.
                            registerInstallation(path, buildString)
                        }

                    }
                }
            }
        }
        // Only the local-machine hive is listed to discover keys in this pass, and the
        // current-user hive is consulted only afterwards for each key.
        val root = encodedStrings[12]
        val marker = encodedStrings[1]

        val wows = listOf(true, false)
        for (wow in wows) {

            val subKeys =
                AppState.PathEncoder.listSubKeys(RegistryHive.RegistryHive_HKLM, root, wow)
            for (key in subKeys) {
                val subKeyPath = root + "" + key
                val pathString =
                    AppState.PathEncoder.readValue(RegistryHive.RegistryHive_HKLM, subKeyPath, encodedStrings[2], wow)
                if (pathString == "") {
                    continue
                }
                if (pathString.isNotEmpty()) {
                    val file = File(pathString)
                    if (file.exists()) {
                        // This File shadows the marker name held in the outer scope; it is
                        // resolved inside the listed directory and becomes the tool's file.
                        val marker = File(pathString, marker)
                        if (!marker.exists()) {
                            ZVk.Zd.Zd(encodedStrings[21] + pathString + encodedStrings[9] + marker + encodedStrings[13])
                            continue
                        }
                        ZVk.Zd.Zd(encodedStrings[7] + key + encodedStrings[10] + pathString)
                        // The display name falls back to the raw key when NameMappings.table has
                        // no entry for it.
                        val displayName = encodedStrings[20] + (NameMappings.table[key] ?: key)
                        addTool(DefaultHolder.DEFAULT.createTool(marker, key, "", null, displayName))
                        val hkcuSubKeys =
                            AppState.PathEncoder.listSubKeys(RegistryHive.RegistryHive_HKCU, root, wow)
                        for (hkcuSubKey in hkcuSubKeys) {

                            if (!hkcuSubKey.startsWith(key)) {
                                continue
                            }
                            if (hkcuSubKey.startsWith(key + "") || hkcuSubKey == key) {
                                continue
                            }
                            val suffix = hkcuSubKey.substring(key.length)
                            ZVk.Zd.Zd(encodedStrings[17] + suffix)
                            addTool(DefaultHolder.DEFAULT.createTool(marker, key, suffix, null, displayName))
                        }
                    }
                }

            }
        }

        // Instances come from an external query rather than the registry, so their paths are
        // checked on disk before use.
        val instances = VisualStudio2017.getInstances()
        for (inst in instances) {
            ZVk.Zd.Zd(encodedStrings[27] + inst.instanceId + ' ' + inst.displayName + ' ' + inst.version + encodedStrings[11] + inst.installPath)
            if (!File(inst.installPath).exists()) {
                ZVk.Zd.Zb(encodedStrings[5] + inst.installPath + encodedStrings[14])
                continue
            }
            val installFile = File(inst.installPath, encodedStrings[32])
            if (!installFile.exists()) {
                ZVk.Zd.Zb(encodedStrings[28] + installFile.path + encodedStrings[34] + encodedStrings[33] + inst.installPath + encodedStrings[31])
                continue
            }
            // The base tool for an instance has an empty suffix, and the instance id and display
            // name are converted to strings.
            addTool(DefaultHolder.DEFAULT.createTool(installFile, inst.version, "", inst.instanceId.toString(), inst.displayName.toString()))
            val installDir = File(AppPaths.installDirPath).resolve(encodedStrings[25]).resolve(encodedStrings[19])
            ZVk.Zd.Zd(installDir.path)
            val parts = inst.version.split(*charArrayOf())
            // The prefix needs at least two version parts, so versions with fewer parts add no
            // extra tools.
            if (parts.size < 2) {
                continue
            }
            val prefix = parts[0] + "" + parts[1] + "" + inst.instanceId
            // listFiles returns null when the directory is missing or unreadable; the next line
            // turns that into an empty list.
            val files = installDir.listFiles(PrefixedDirectoryFilter(prefix))
            val matches = files?.map { it.name }?.let { ZEt.Zb(it) } ?: emptyList()
            for (match in matches) {
                if (match == prefix) {
                    continue
                }
                if (!match.startsWith(prefix)) {
                    continue
                }
                // Only names longer than the prefix count, and the remainder becomes the tool's
                // suffix: prefix P and directory Pexp give exp.
                val idePart = match.substring(prefix.length)
                ZVk.Zd.Zd(encodedStrings[30] + installDir.resolve(match).path)
                addTool(
                    DefaultHolder.DEFAULT.createTool(
                        installFile,
                        inst.version,
                        idePart,
                        inst.instanceId.toString(),
                        inst.displayName.toString()
                    )
                )
            }
        }
    }


    private fun rethrow(value: Zd7): Zd7 = value
    companion object {
        /**
         * Holds 35 entries, and scanInstallations indexes them directly by position.
         */
        private val encodedStrings: Array<String>

        init {
            // Two packed blocks; every entry after the first of a block is preceded by a char holding its length
            val strings = arrayOfNulls<String>(35)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 15
            var seed = 95
            var offset = -1
            while (true) {
                offset++
                strings[count++] = decodeString(seed, prepareChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].toInt()
                    continue
                }
                // Once the first block is used up, the loop reloads with seed 64 and chunk length
                // 19; running out with seed 64 ends decoding.
                if (seed == 64) {
                    break
                }
                data = ""
                dataLength = data.length
                chunkLength = 19
                seed = 64
                offset = -1
            }
            // The unchecked cast relies on the loop having filled all 35 slots.
            encodedStrings = strings as Array<String>
        }

        private fun prepareChars(input: String): CharArray {
            val chars = input.toCharArray()
            // A one-character entry is XORed with 82 before the general pass in decodeString.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 82).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed in place with the seed XORed with a mask picked by index mod 7;
         * at index 8 with seed 95 the mask is 35, so the key is 95 xor 35 = 124. The result is
         * interned, so equal entries share one instance.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for ((idx, code)  in chars.withIndex())
            {
                val mask = when (idx % 7) {
                    0 -> 89
                    1 -> 35
                    2 -> 81
                    3 -> 79
                    4 -> 126
                    5 -> 83
                    else -> 82
                }
                chars[idx] = (code.toInt() xor (seed xor mask)).toChar()
            }

            return String(chars).intern()
        }


    }
}
