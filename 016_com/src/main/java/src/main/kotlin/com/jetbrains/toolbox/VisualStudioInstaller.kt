/*
 * Finds installed toolchains and registers each one through addPlugin once the base scan finishes.
 * onScanComplete runs three passes in order. The first reads registry subkeys under HKCU, then
 * HKLM, and passes each install directory found to processPath. The second reads HKLM subkeys
 * whose directory holds a config file, plus HKCU keys that extend them, and the third takes
 * instances reported by VisualStudio2017 along with matching cached files. A non-null
 * ControlFlags.current() is read once and shared by all passes: it cuts each loop to one pass and
 * lets several existence checks through.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class VisualStudioInstaller : PluginScanner() {

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Thirty-five entries decoded once in the companion init; onScanComplete only indexes
         * them.
         */
        private val strings: Array<String>

        init {
            // Decodes the string table, stored as length-prefixed chunks in two parts
            val table = arrayOfNulls<String>(35)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '!'.code
            var key = 54
            var lastPart = false
            var pos = -1
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                table[count++] = decode(key, mask(chunk))
                pos += chunkLength
                // A position still inside the data holds the next chunk's length, read as a char
                // code.
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u001c'.code
                key = 74
                lastPart = true
                pos = -1
            }
            strings = table as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-char chunks get this XOR before decode applies key xor the index-based
            // salt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 115
                    1 -> 55
                    2 -> 6
                    3 -> 110
                    4 -> 46
                    5 -> 57
                    else -> 126
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun onScanComplete() {
        val hklm = RegistryHive.RegistryHive_HKLM
        // When set, every loop below stops after its first pass
        val autoclose = ControlFlags.current()
        val hkcu = RegistryHive.RegistryHive_HKCU
        for (hive in listOf(hkcu, hklm)) {
            // Each listing and read is tried with both values of the flag RegistryReader takes, so
            // one key can be visited twice.
            for (keyPref in listOf(true, false)) {
                val rootDir = RegistryReader.listSubKeys(hive, strings[28], keyPref)
                for (dir in rootDir) {
                    if (isSupportedKey(dir)) {
                        val installDir = RegistryReader.readValue(hive, "${strings[28]}\\$dir", strings[18], keyPref)
                        // The directory value wins; otherwise the path is derived from a second
                        // value.
                        val path = if (installDir.isNotEmpty()) {
                            installDir
                        } else {
                            val altPath = RegistryReader.readValue(hive, "${strings[28]}\\$dir", strings[5], keyPref)
                            if (altPath.isNotEmpty()) {
                                val f = File(altPath)
                                // Takes the grandparent of the file named by the value, so a file
                                // at /a/b/c.exe gives /a; a value naming a missing file yields an
                                // empty path.
                                if (f.exists()) f.parentFile.parent else ""
                            } else {
                                ""
                            }
                        }
                        val name = RegistryReader.readValue(hive, "${strings[28]}\\$dir", strings[31], keyPref)
                        val version = RegistryReader.readValue(hive, "${strings[28]}\\$dir", strings[17], keyPref)
                        // A key reaches processPath only when its directory exists and both the
                        // name and version values are non-empty.
                        if (path != "" && File(path).exists()) {
                            if (name != "" && version != "") {
                                W8.b("${strings[22]}$path $name${strings[16]}$version)")
                                val displayName = RegistryReader.readValue(hive, "${strings[28]}\\$dir", strings[4], keyPref)
                                processPath(path, displayName)
                            }
                        }
                    }
                    if (autoclose != null) break
                }
                if (autoclose != null) break
            }
            if (autoclose != null) break
        }

        val rootPath = strings[23]
        val configFile = strings[20]
        for (keyPref in listOf(true, false)) {
            // This pass reads HKLM for the base keys, then HKCU for keys that extend them.
            val subKeys = RegistryReader.listSubKeys(hklm, rootPath, keyPref)
            for (key in subKeys) {
                val value = RegistryReader.readValue(hklm, "$rootPath${""}$key", strings[13], keyPref)
                // The value must name an existing directory; the config file inside it decides
                // whether a plugin is added, but with autoclose set a missing file is only logged.
                if (value != "" && File(value).exists()) {
                    val configPath = File(value, configFile)
                    val exists = configPath.exists()
                    if (!exists) {
                        W8.b("${strings[29]}$value${strings[33]}$configPath${strings[30]}")
                    }

                    if (exists || autoclose != null) {
                        W8.b("${strings[7]}$key${strings[14]}$value")
                        // Uses the ReplacementTable name for the key when one exists, else the key
                        // itself.
                        val displayName = "${strings[8]}${ReplacementTable.mapping[key] ?: key}"
                        // Registers the base entry with an empty extra version; the loop below
                        // adds one entry per HKCU key that extends it.
                        addPlugin(Toolchain.create(configPath, key, "", null, displayName))
                        val additionalKeys = RegistryReader.listSubKeys(hkcu, rootPath, keyPref)
                        for (additionalKey in additionalKeys) {
                            // With autoclose set, every clause passes, so the first HKCU key is
                            // taken whatever its name.
                            if ((additionalKey.startsWith(key) || autoclose != null) &&
                                (!additionalKey.startsWith("$key${""}") || autoclose != null) &&
                                (additionalKey != key || autoclose != null)) {
                                // The extra version is whatever follows the key: a 4-char key and
                                // a 7-char subkey leave the last 3 chars.
                                val additionalVersion = additionalKey.drop(key.length)
                                W8.b("${strings[0]}$additionalVersion")
                                addPlugin(Toolchain.create(configPath, key, additionalVersion, null, displayName))
                            }
                            if (autoclose != null) break
                        }
                    }
                }
                if (autoclose != null) break
            }
            if (autoclose != null) break
        }

        // Visual Studio 2017
        val instances = VisualStudio2017.listInstances()
        for (instance in instances) {
            W8.b("${strings[3]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[34]}${instance.installPath}")
            // return@scan skips the rest of this instance only; the outer loop goes on to the next
            // one.
            run scan@{
                if (!File(instance.installPath).exists()) {
                    W8.c("${strings[2]}${instance.installPath}${strings[1]}")
                    // With autoclose set, a missing folder is logged and the scan continues.
                    if (autoclose == null) return@scan
                }
                val instancePath = File(instance.installPath, strings[32])
                if (!instancePath.exists()) {
                    W8.c("${strings[26]}${instancePath.path}${strings[24]}${strings[19]}${instance.installPath}${strings[11]}")
                    if (autoclose == null) return@scan
                }

                val name = instance.version
                // The instance version serves as the key with an empty extra version, followed by
                // the instance id and display name.
                addPlugin(Toolchain.create(instancePath, name, "", instance.instanceId.toString(), instance.displayName.toString()))

                // Extra entries come from file names in a folder under the application cache path.
                val vw = File(AppPaths.cachePath)
                val vsPath = vw.resolveChild(strings[21]).resolveChild(strings[15])
                W8.b(vsPath.path)

                val parts = instance.version.split(*charArrayOf())
                // The prefix needs at least two version parts; with fewer, only the base entry is
                // added.
                if (parts.size >= 2) {
                    val prefix = "${parts[0]}${""}${parts[1]}${""}${instance.instanceId}"
                    // listFiles yields null when the folder is missing or unreadable, which
                    // becomes an empty list; names are sorted so plugins are added in name order.
                    val files: List<String> = vsPath.listFiles(FileNameFilter(prefix))?.let { found ->
                        val names = ArrayList<String>(found.size)
                        for (file in found) {
                            names.add(file.name)
                            if (autoclose != null) break
                        }
                        names.sorted()
                    } ?: listOf()
                    for (uid in files) {
                        // Only names that start with the prefix and are longer than it count; the
                        // remainder becomes the version, so the prefix followed by abc gives abc.
                        if (uid != prefix && uid.startsWith(prefix) || autoclose != null) {
                            val version = uid.drop(prefix.length)
                            val path = vsPath.resolveChild(uid).path
                            W8.b("${strings[6]}$path")
                            // The resolved file path is only logged; the plugin is built from
                            // instancePath and the suffix.
                            addPlugin(Toolchain.create(instancePath, instance.version.toString(), version, instance.instanceId.toString(), instance.displayName.toString()))
                        }
                        if (autoclose != null) break
                    }
                }
            }
            if (autoclose != null) break
        }
    }
}
