/*
 * Collects installations after a scan from three sources. The first is the subkeys under one
 * registry key in both the current-user and machine hives. The second is the subkeys under another
 * key in the machine hive, and the third is the instances returned by
 * VisualStudio2017.findInstances. Each registry pass runs once for each value of the boolean
 * passed to the Registry calls. The first source hands directories to scanDirectory, and the other
 * two add entries through EntryFactory and addEntry.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ScanInstallations(locals: ActionContext) : BaseScanner(locals) {
    override fun afterScan() {
        for (pathProvider in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM))
            for (roots in listOf(true, false))
                for (appName in Registry.listRegistrySubkeys(pathProvider, strings[21], roots)) {
                    // Subkeys are processed only when isExcludedApp returns true; all others are
                    // skipped.
                    if (!isExcludedApp(appName)) continue
                    var executablePath = Registry.readRegistryValue(pathProvider, strings[21]+"\\$appName", strings[23], roots)
                    if (executablePath.isEmpty()) {
                        val uninstaller = Registry.readRegistryValue(pathProvider, strings[21]+"\\$appName", strings[20], roots)
                        val executable = if (uninstaller.isNotEmpty())
                            File(uninstaller).let {
                                if (!it.exists()) ""
                                else it.parentFile.parent
                            }
                        else ""
                        executablePath = executable
                    }
                    val executableNames = Registry.readRegistryValue(pathProvider, strings[21]+"\\$appName", strings[30], roots)
                    val productCode = Registry.readRegistryValue(pathProvider, strings[21]+"\\$appName", strings[2], roots)
                    // All four conditions must hold; a subkey that fails any of them is skipped
                    // without a log line.
                    if (executablePath.isNotEmpty() && File(executablePath).exists() && executableNames.isNotEmpty() && productCode.isNotEmpty()) {
                        Logger.info(strings[10] + executablePath + " " + executableNames + strings[1] + productCode + ')')
                        val displayVersion = Registry.readRegistryValue(pathProvider, strings[21]+"\\$appName", strings[29], roots)
                        // scanDirectory receives the path and the raw registry value read just
                        // above, which may be empty.
                        scanDirectory(executablePath, displayVersion)
                    }
                }

        val root = RegistryHive.RegistryHive_HKLM
        val productInfo = strings[25]
        for (roots in listOf(true, false))
            for (installCodes in Registry.listRegistrySubkeys(root, productInfo, roots))
            {
                val installationPath = Registry.readRegistryValue(root, productInfo + "" + installCodes, strings[27], roots)
                // Subkeys with no value, or whose path no longer exists, are skipped.
                if (installationPath == "" || !File(installationPath).exists()) continue
                var executablePath = File(installationPath, strings[13])
                // An install directory without the expected file is logged and skipped, so no
                // entry is created for it.
                if (!executablePath.exists()) {
                    Logger.info(strings[12] + installationPath + strings[16] + executablePath + strings[34])
                    continue
                }
                Logger.info(strings[28] + installCodes + strings[14] + installationPath)
                // Codes that are missing from the ProductNames map fall back to the code itself as
                // the name.
                val productName = ProductNames.namesByCode()[installCodes] ?: installCodes
                val version = strings[5] + productName
                // The base entry has an empty extension and a null instance id.
                this.addEntry(EntryFactory.instance.create(executablePath, installCodes, "", null, version))

                for (items in Registry.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, productInfo, roots))
                    if (items.startsWith(installCodes) && !items.startsWith(installCodes + "") && items != installCodes) {
                        val extension = items.substring(installCodes.length)
                        Logger.info(strings[15] + extension)
                        this.addEntry(EntryFactory.instance.create(executablePath, installCodes, extension, null, version))
                    }
            }

        val vsSetupConfig = VisualStudio2017.findInstances()
        for (instance in vsSetupConfig) {
            Logger.info(strings[6] + instance.instanceId
                    + ' ' + instance.installationPath + ' ' + instance.displayName + strings[35] + instance.version)

            // The instance's version field is used here as a directory path, and instances whose
            // path is missing are logged and skipped.
            val instanceVersionPath = File(instance.version)
            if (!instanceVersionPath.exists()) {
                Logger.b(strings[24] + instance.version + strings[17])
                continue
            }

            // The executable is looked for inside that same directory.
            val executablePath = File(instance.version, strings[0])
            if (!executablePath.exists()) {
                Logger.b(strings[33] + executablePath.path + strings[4] + strings[3] + instance.version + strings[18])
                continue
            }

            // The base entry for an instance is added before its extension directories are
            // examined, so it stays even when the later checks end the iteration early.
            this.addEntry(EntryFactory.instance.create(executablePath, instance.displayName, "", instance.instanceId.toString(), instance.installationPath.toString()))

            // The extensions directory is resolved under the data home path and is the same for
            // every instance.
            val extensionsPath = File(AppContext.instance.dataHomePath).let {
                FileUtils.resolveFile(FileUtils.resolveFile(it, strings[32]), strings[9])
            }
            Logger.info(extensionsPath.path)
            val components = instance.displayName.split(*charArrayOf())
            // Display names with fewer than two components skip the extension lookup; the base
            // entry added above remains.
            if (components.size < 2) continue
            val instanceDirectoryName = components[0] + "" + components[1] + "" + instance.instanceId

            val files = extensionsPath.listFiles(PrefixFileFilter(instanceDirectoryName))
            // A null listing, for example from a missing directory, yields no names, and sorting
            // makes extension entries be added in name order.
            val directoryNames = files?.map { it.name }?.sorted() ?: emptyList()
            for (directoryName in directoryNames)
            {
                // A directory whose name equals the prefix is not treated as an extension, so only
                // longer names add entries.
                if (directoryName == instanceDirectoryName || !directoryName.startsWith(instanceDirectoryName)) continue

                // The rest of the name after the prefix becomes the extension, so prefix "AB7" and
                // directory "AB7x2" give "x2".
                val extensionRev = directoryName.substring(instanceDirectoryName.length)
                Logger.info(strings[7] + FileUtils.resolveFile(extensionsPath, directoryName).path)

                // Each extension entry reuses the instance's executable, display name, id and
                // installation path, and differs from the base entry only by its extension.
                this.addEntry(EntryFactory.instance.create(executablePath, instance.displayName, extensionRev, instance.instanceId.toString(), instance.installationPath.toString()))
            }
        }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string tables; every entry after the first of a table is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = Array(36) { "" }
            var index = 0
            // Each triple holds a packed string, the length of its first entry and its xor key,
            // and the decoded entries of both tables fill the 36 slots in order.
            for ((packed, firstLength, key) in listOf(Triple("", 22, 110), Triple("", 11, 64))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decode(key, unmask(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    length = packed[offset].code
                    offset++
                }
            }
            return result
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character entries get an extra xor with 0xd before the positional decode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xd).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is xored with the table key combined with one of seven masks,
                // chosen by position modulo 7.
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 55
                    2 -> 11
                    3 -> 3
                    4 -> 48
                    5 -> 54
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
