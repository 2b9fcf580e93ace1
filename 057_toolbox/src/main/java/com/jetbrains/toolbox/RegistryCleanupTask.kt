/*
 * Scans the Windows registry and Visual Studio 2017 instances for installed products and passes
 * each one it finds to methods inherited from BaseTask. onScanFinished works through three sources
 * in a fixed order. First, subkeys of one registry key in both the current-user and local-machine
 * hives yield folders that go to scanDirectory. Second, subkeys of a second local-machine key,
 * plus matching current-user subkeys, are registered through addIfValid. Third, Visual Studio 2017
 * instances are registered the same way, along with settings folders under the local bin path.
 * Every registry name, value name and log text is read from strings14, which the companion
 * initializer builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Collects installations from registry entries and from Visual Studio 2017 instances.
 */
class RegistryCleanupTask(locals: ChannelProvider) : BaseTask(locals) {

    companion object {
        /**
         * Filled once by the initializer below and read only by index in onScanFinished, so every
         * index used there must stay below 36.
         */
        private val strings14: Array<String>

        init {
            // Decodes the string table: two blobs, each made of length-prefixed chunks with their own key
            val table = arrayOfNulls<String>(36)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 11
            var position = -1
            var key = 86
            var lastBlob = false
            // position starts at -1 and is advanced before each substring, so it steps over the
            // length character. After each chunk, the character at position gives the next chunk's
            // length. When the first blob runs out, the second blob's text, first-chunk length and
            // key are loaded once, and the loop ends when the second blob runs out.
            while (true) {
                position++
                table[index++] = decodeString(key, toCharKey(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 15
                position = -1
                key = 21
            }
            // The cast does not check for null slots, so the two blobs together must yield exactly
            // 36 chunks. Fewer would leave nulls, and more would overflow the array.
            strings14 = table as Array<String>
        }

        /**
         * Only a one-character chunk is changed, by XORing its single character with 0x26. Longer
         * chunks pass through unchanged, and an empty chunk would throw on index 0.
         */
        private fun toCharKey(str: String): CharArray {
            val keyCharArray: CharArray = str.toCharArray()
            if (keyCharArray.size < 2) {
                keyCharArray[0] = (keyCharArray[0].code xor 0x26).toChar()
            }
            return keyCharArray
        }

        /**
         * Each character is XORed with key xor a constant chosen by pos % 7, so the mask repeats
         * every seven characters. For example, with key 86 the character at pos 0 is XORed with 86
         * xor 123 = 45. The result is interned, so equal decoded strings share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val len: Int = chars.size
            var pos: Int = 0
            while (pos < len) {
                val c1: Int = chars[pos].code
                val key2: Int =
                    key xor (when (pos % 7) {
                        0 -> 123
                        1 -> 33
                        2 -> 57
                        3 -> 124
                        4 -> 11
                        5 -> 51
                        else -> 38
                    })
                chars[pos++] = (c1 xor key2).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun onScanFinished() {
        val localMachineKey = RegistryHive.RegistryHive_HKLM
        val currentUserApp = RegistryHive.RegistryHive_HKCU
        // The current-user hive is searched before the local-machine hive, and within each hive
        // the 64-bit view (true) comes before the other view.
        for (hive in listOf(currentUserApp, localMachineKey)) {
            for (is64Key in listOf(true, false)) {
                val key = strings14[28]

                // A subkey s is processed only when isIgnoredApp(s) returns true, and all of its
                // values are read from the path key\s.
                WindowsShellHelper.instance.listRegistrySubKeys(hive, key, is64Key).forEach { s ->
                    if (isIgnoredApp(s)) {
                        val base = "$key\\$s"
                        var folder =
                            WindowsShellHelper.instance.readRegistryValue(hive, base, strings14[34], is64Key)
                        if (folder.isEmpty()) {
                            // fall back to two levels above the file named by this value
                            val identityBuildInfoFile = WindowsShellHelper.instance.readRegistryValue(
                                hive,
                                base,
                                strings14[1],
                                is64Key
                            )
                            // If the named file is missing or the value is empty, folder stays
                            // empty and the check below skips this subkey.
                            if (identityBuildInfoFile.isNotEmpty()) {
                                val identityBuildInfoPath = File(identityBuildInfoFile)
                                if (identityBuildInfoPath.exists()) {
                                    // For a value such as C:\A\B\info.json, this gives C:\A.
                                    folder = identityBuildInfoPath.parentFile.parent
                                }
                            }
                        }
                        val displayName =
                            WindowsShellHelper.instance.readRegistryValue(hive, base, strings14[0], is64Key)
                        val uninstallString =
                            WindowsShellHelper.instance.readRegistryValue(hive, base, strings14[7], is64Key)
                        // All four conditions must hold. An existing folder with an empty display
                        // name or uninstall value is still skipped.
                        if (folder != "" && File(folder).exists() && displayName != "" && uninstallString != "") {
                            Logger.info("${strings14[14]}$folder $displayName${strings14[10]}$uninstallString)")
                            // scanDirectory also receives one more value read from the same
                            // subkey.
                            scanDirectory(folder, WindowsShellHelper.instance.readRegistryValue(hive, base, strings14[25], is64Key))
                        }
                    }
                }
            }
        }
        val rdAppKey = strings14[20]
        val configFileName = strings14[6]
        // This key is read only from the local-machine hive, in both views.
        for (is64Bit in listOf(true, false)) {
            WindowsShellHelper.instance.listRegistrySubKeys(localMachineKey, rdAppKey, is64Bit).forEach { guid ->
                val installPath =
                    WindowsShellHelper.instance.readRegistryValue(localMachineKey, rdAppKey + "" + guid, strings14[8], is64Bit)
                // return@forEach skips only this subkey, and the loop moves on to the next one.
                if (installPath == "" || !File(installPath).exists()) {
                    return@forEach
                }

                val productDirIdeConfigFile = File(installPath, configFileName)

                // Without the config file in the install path the product cannot be registered, so
                // the subkey is logged and skipped.
                if (!productDirIdeConfigFile.exists()) {
                    Logger.info("${strings14[30]}$installPath${strings14[26]}$productDirIdeConfigFile${strings14[17]}")
                    return@forEach
                }

                Logger.info("${strings14[33]}$guid${strings14[22]}$installPath")
                // A GUID that has no entry in LookupTable is shown as the GUID itself, after the
                // fixed prefix.
                val displayName = strings14[3] + (LookupTable.table[guid] ?: guid)

                // The base product is registered first, with an empty product id, before any
                // settings variants.
                addIfValid(
                    ToolboxIdeSupportResources.create(
                        productDirIdeConfigFile,
                        guid,
                        "",
                        null,
                        displayName
                    )
                )

                // Settings subkeys come from the current-user hive under the same key and view,
                // and they are listed again for each GUID.
                val possibleSettingsFolders =
                    WindowsShellHelper.instance.listRegistrySubKeys(currentUserApp, rdAppKey, is64Bit)
                possibleSettingsFolders.forEach { product ->

                    if (product.startsWith(guid) && !product.startsWith(guid + "") && product != guid) {
                        // For example, GUID "ABC" with subkey "ABCX" gives the product id "X".
                        val productId = product.drop(guid.length)
                        Logger.info("${strings14[12]}$productId")

                        addIfValid(
                            ToolboxIdeSupportResources.create(
                                productDirIdeConfigFile,
                                guid,
                                productId,
                                null,
                                displayName
                            )
                        )
                    }
                }
            }
        }
        VisualStudio2017.listInstances().forEach { entry ->

            Logger.info(
                "${strings14[24]}${entry.instanceId} ${entry.installationVersion} ${entry.displayName}" +
                    "${strings14[4]}${entry.installationPath}"
            )

            // An instance whose installation path no longer exists is logged and skipped.
            if (!File(entry.installationPath).exists()) {
                Logger.b("${strings14[9]}${entry.installationPath}${strings14[21]}")
                return@forEach
            }

            val productDirIdeConfigFile = File(entry.installationPath, strings14[23])
            if (!productDirIdeConfigFile.exists()) {
                Logger.b(
                    "${strings14[19]}${productDirIdeConfigFile.path}${strings14[31]}${strings14[32]}" +
                        "${entry.installationPath}${strings14[11]}"
                )
                return@forEach
            }

            // The instance is registered with an empty product id and with its instance id and
            // version converted to strings.
            addIfValid(
                ToolboxIdeSupportResources.create(
                    productDirIdeConfigFile,
                    entry.displayName,
                    "",
                    entry.instanceId.toString(),
                    entry.installationVersion.toString()
                )
            )

            // This folder depends only on the local bin path and two table names, not on the
            // instance.
            val configRoot = File(ToolboxPaths.localBinPath)
            val folder = FileUtils.resolveFile(
                FileUtils.resolveFile(configRoot, strings14[2]),
                strings14[15]
            )
            Logger.info(folder.path)

            val splitDisplayName = entry.displayName.split(*charArrayOf())
            // Settings folders are looked for only when the display name splits into at least two
            // parts. Their prefix is the first two parts followed by the instance id.
            if (splitDisplayName.size >= 2) {
                val productDirEntry = splitDisplayName[0] + "" + splitDisplayName[1] + "" + entry.instanceId
                // If listFiles returns null, for example because the folder is missing, the result
                // is an empty list. The names are sorted, so variants are registered in name
                // order.
                val settingsFolderNames = folder.listFiles(PrefixDirectoryFilter(productDirEntry))
                    ?.map { file ->
                        file.name
                    }
                    ?.sorted()
                    ?: emptyList()
                settingsFolderNames.forEach { potentialSettingsFile ->
                    if (potentialSettingsFile == productDirEntry || !potentialSettingsFile.startsWith(productDirEntry)) {
                        return@forEach
                    }

                    // The part of the folder name after the prefix becomes the product id for this
                    // variant.
                    val productId = potentialSettingsFile.drop(productDirEntry.length)
                    Logger.info("${strings14[27]}${FileUtils.resolveFile(folder, potentialSettingsFile).path}")
                    addIfValid(
                        ToolboxIdeSupportResources.create(
                            productDirIdeConfigFile,
                            entry.displayName.toString(),
                            productId,
                            entry.instanceId.toString(),
                            entry.installationVersion.toString()
                        )
                    )
                }
            }
        }
    }
}
