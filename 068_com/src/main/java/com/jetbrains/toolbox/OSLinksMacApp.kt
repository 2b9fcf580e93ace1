/*
 * Keeps per-application launcher bundles in a target directory in step with installed macOS
 * applications. Each install, change or refresh callback reaches createLinkApp, which copies a
 * bundled helper template into a temporary directory, fills it with the application's icon and
 * patched plist data, and then places it at the helper path stored for the item. Uninstall removes
 * that stored path through removeFileOrDir, which runs an external program. Every text literal
 * comes from one of two tables built once at class load: commandStrings in the companion and the
 * file-level stringTable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksMacApp(
    private val targetDir: File,
    channelSettings: ChannelSettingsManagerBase,
    private val settingsManager: SettingsManager
) : OSLinks(channelSettings) {


    companion object {
        /**
         * Built once when the companion is first used; removeFileOrDir reads entries 0 and 1 as
         * the program to run and its first argument.
         */
        private val commandStrings = buildCommandStrings()

        /**
         * Returns true whenever the external call returns and false on any Throwable, so callers
         * only learn whether the process could be run.
         */
        fun removeFileOrDir(dir: File): Boolean {
            return try {
                Processes.executeProcessAndWait(File(commandStrings[0]), listOf(commandStrings[1], dir.absolutePath))
                true
            } catch (e: Throwable) {
                false
            }
        }

        // Decodes the obfuscated command string table.
        private fun buildCommandStrings(): Array<String?> {
            val returnArray = arrayOfNulls<String>(3)
            var index = 0
            val table = ""
            val length = table.length
            // The first chunk is 7 characters long. After each chunk, offset points at one
            // character that holds the next chunk's length, and the next loop's offset++ steps
            // past it.
            var chunkLength = 7
            var offset = -1
            while (true) {
                offset++
                returnArray[index++] = decodeCommandString(118, table.substring(offset, offset + chunkLength))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = table[offset].code
            }
            return returnArray
        }

        private fun decodeCommandString(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk has its first character XORed with 0x1a before the shared
                // loop runs.
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            for (n in chars.indices) {
                val mask = when (n % 7) {
                    0 -> 59
                    1 -> 80
                    2 -> 65
                    3 -> 3
                    4 -> 9
                    5 -> 87
                    else -> 26
                }
                // Each character is XORed with key xor mask[n % 7]; for example, with key 118 at n
                // = 0 the mask is 59, giving 118 xor 59 = 77.
                chars[n] = (chars[n].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Name of this backend.
     */
    override val name: String
        get() = stringTable[43]

    /**
     * At construction, files in targetDir ending with the helper suffix (entry 59, the same suffix
     * getItemHelperPathImpl appends) are removed one by one. Any exception is logged, so
     * construction itself does not fail.
     */
    init {
        Logger.debug(stringTable[13] + targetDir)

        try {
            val files = targetDir.listFiles { dir, name -> name.endsWith(stringTable[59]) && (dir.isFile || dir.isDirectory) }
            for (file in files ?: arrayOf()) {
                // Directories that match the filter are skipped; only regular files are removed.
                if (!file.isFile) continue

                removeFileOrDir(file)
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createLinkApp(item, (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        createLinkApp(item, (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // nothing to do
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeLinkApp(item)
    }

    /**
     * Compares the stored helper path with one computed from the current link name. For example,
     * if the custom name changed from A to B, the stored A-based path is removed and a B-based
     * helper is created. A helper is also recreated when it is missing at an unchanged path.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        val expectedAppHelperPath = retrieveItemHelperPath(item)
        val actualAppHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))
        if (expectedAppHelperPath != actualAppHelperPath) {
            Logger.info(stringTable[36] + expectedAppHelperPath + stringTable[63] + actualAppHelperPath)
            removeFileOrDir(File(expectedAppHelperPath))
        }
        if (!File(expectedAppHelperPath).exists() || expectedAppHelperPath != actualAppHelperPath) {
            createLinkApp(item, (settingsManager.settings.value as SelfSettings).tools.restartDockWhenUpdated)
        }
    }

    /**
     * A non-empty custom name wins. Otherwise the presentable full name is used, bare for the
     * channel matching entry 14 and with a space and the quality name appended for every other
     * channel.
     */
    override fun getItemLinkName(item: LocalFeedItem): String {
        val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val fi = item.feedItem
        val shortFullName = fi.presentableFullName
        return when {
            customName.isNotEmpty() -> customName
            item.channelId == stringTable[14] -> shortFullName
            else -> shortFullName + " " + fi.quality.name
        }
    }

    /**
     * The helper always lives directly in targetDir, named as the base name plus the suffix from
     * entry 59.
     */
    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        val appHelperName = baseName + stringTable[59]
        val appHelperPath = targetDir.div(appHelperName)
        return appHelperPath.absolutePath
    }

    /**
     * Steps run in a fixed order: platform and package checks, locating the single bundle, storing
     * the helper path, building the helper in a temp directory, replacing the target, and finally
     * the Dock update.
     */
    private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
        if (!OS.isMac()) {
            Logger.debug(stringTable[0])
            return
        }

        // Only Dmg and Zip packages get a helper; every other package type returns after a debug
        // log.
        if (item.feedItem.`package`.type != ApplicationPackageType.Dmg &&
            item.feedItem.`package`.type != ApplicationPackageType.Zip) {
            Logger.debug(stringTable[52])
            return
        }

        val appDir = item.installDir

        val installDirFile = File(appDir)
        // Collects entries in the install directory ending with the bundle suffix in entry 18; a
        // null listing becomes an empty array.
        val appBundles = installDirFile.listFiles { dir, name ->
            name.endsWith(stringTable[18]) && dir.isDirectory
        } ?: arrayOf()

        if (appBundles.size != 1) {
            val entries = appBundles.joinToString(stringTable[57])
            Logger.debug(stringTable[3] + entries + stringTable[5] + appDir)
            errorResult(stringTable[31] + appDir)
        }

        val appBundle = appBundles[0]

        if (!targetDir.exists() && !targetDir.mkdirs()) {
            errorResult(stringTable[7] + targetDir)
        }

        // The path is recorded here, before the helper is built, so retrieveItemHelperPath later
        // returns this value for refresh and uninstall.
        val targetPath = storeItemHelperPath(item)

        Logger.debug(stringTable[41] + appBundle)
        Logger.debug(stringTable[33] + targetPath)

        // The finally block deletes this temp directory whether the build succeeds or errorResult
        // is reached inside it.
        val tmpDir = createTempDir()
        try {

        val helper = File(tmpDir.path).div(stringTable[48])

        val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
        val shortFullName = if (customName.isEmpty()) item.feedItem.presentableFullNameAndVersion else customName

        val helperTemplate = StandardPaths.applicationDir
            .div(stringTable[6])
            .div(stringTable[4])

        if (!helperTemplate.isDirectory) {
            val name = helperTemplate.absolutePath
            errorResult(stringTable[9] + name)
        }

        val commandName = stringTable[32] + shortFullName + stringTable[26]

        try {
            // Copies the template tree from the application directory into the temp helper
            // location by running the program named in entry 44.
            Processes.executeProcessAndWait(File(stringTable[44]), listOf(stringTable[60], helperTemplate.absolutePath, helper.absolutePath))
        } catch (e: Throwable) {
            errorResult(commandName + stringTable[40] + e.message, e)
        }

        Processes.executeProcessAndWait(File(stringTable[24]), listOf(stringTable[8], "${helper}${stringTable[49]}"))

        val iconDir = helper.div(stringTable[56])
        // The result of mkdirs() is not checked.
        iconDir.mkdirs()

        // The source bundle's plist supplies the icon path and target location used below.
        val plist = PlistHelper.readPlist(appBundle)

        val iconTargetPath = helper.div(stringTable[35])
        if (iconTargetPath.exists()) {
            iconTargetPath.delete()
        }

        // A missing icon file is logged but does not stop the build; the helper keeps whatever
        // icon the template provides.
        val sourceFile = File(plist.iconFilePath)
        if (!sourceFile.isFile) {
            Logger.error(stringTable[28] + plist.iconFilePath)
        } else {
            try {
                sourceFile.copyTo(iconTargetPath, overwrite = true)
            } catch (e: Throwable) {
                Logger.error(stringTable[46] + plist.iconFilePath + stringTable[25] + iconTargetPath)
            }
        }

        val file = item.feedItem.presentableFullNameAndVersion
        // Removes every match of the pattern in entry 17 from the name-and-version text before it
        // is prefixed with entry 50.
        val name = file
            .replace(Regex(stringTable[17]), "")
        val pfAndVers = stringTable[50] + name
        val versionText = item.feedItem.version
        // canonicalPath resolves relative parts and symlinks, so the patched plist points at a
        // real location.
        val targetLocation = File(plist.targetLocation).canonicalPath
        val update = PlistHelper.PListUpdate(shortFullName, pfAndVers, versionText, targetLocation, stringTable[47])
        Logger.info(stringTable[19] + update.targetLocation + stringTable[15] + update.iconFilePath)
        PlistHelper.patchPlist(helper, update)

        // An old helper at the target path is removed first; a failed removal is only logged, and
        // the build continues.
        if (File(targetPath).exists() && !removeFileOrDir(File(targetPath))) {
            Logger.error(stringTable[38] + targetPath)
        }

        val errorMessage = stringTable[23] + targetPath + stringTable[51] + appBundle
        try {
            // Runs the program in entry 62 with the temp helper and the target path to place the
            // finished helper.
            Processes.executeProcessAndWait(File(stringTable[62]), listOf(helper.canonicalPath, targetPath))
        } catch (e: Throwable) {
            errorResult(errorMessage + stringTable[40] + e.message, e)
        }
        }
        finally {
            tmpDir.deleteRecursively()
        }

        // The Dock is restarted only when the native call reports a change and the user setting
        // asks for a restart; a failed restart is only logged.
        if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) &&
            restartDock) {
            Logger.info(stringTable[20] + item.channel.channelDirectory)
            // Falls back to the fixed path in entry 54 when the executable is not found on the
            // search path.
            val exe = StandardPaths.findExecutable(stringTable[12]) ?: File(stringTable[54])
            try {
                Processes.executeProcessAndWait(exe, listOf(stringTable[30]))
            } catch (e: Throwable) {
                Logger.error(stringTable[42] + e.message)
            }
        }
    }


    private fun removeLinkApp(item: LocalFeedItem) {
        // Uses the stored path rather than recomputing it, so the helper is still found after the
        // link name changes.
        val linkPath = retrieveItemHelperPath(item)
        val targetPath = File(linkPath)

        Logger.debug(stringTable[11] + targetPath)

        if (targetPath.exists() && !removeFileOrDir(targetPath)) {
            errorResult(stringTable[34] + targetPath + stringTable[58])
        }
    }

}

/**
 * Built once at file load; class members index it 0 to 63, matching the array size in
 * buildStringTable.
 */
private val stringTable = buildStringTable()

// Decodes the obfuscated string table: chunks of the first part use key 120, those of the second part key 105.
private fun buildStringTable(): Array<String?> {
    val returnArray = arrayOfNulls<String>(64)
    var index = 0
    // Each part is laid out as chunk, length character, chunk, and so on. The first part's opening
    // chunk is ';'.code = 59 characters, and the second part's opening chunk is 7.
    var table = ""
    var length = table.length
    var chunkLength = ';'.code
    var key = 120
    var offset = -1
    var secondPart = false
    while (true) {
        offset++
        returnArray[index++] = decodeString(key, table.substring(offset, offset + chunkLength))
        offset += chunkLength
        if (offset < length) {
            chunkLength = table[offset].code
            continue
        }
        // The loop ends only after the second part is exhausted; the first exhaustion switches the
        // table, key and opening length.
        if (secondPart) {
            break
        }
        table = ""
        length = table.length
        chunkLength = 7
        offset = -1
        key = 105
        secondPart = true
    }
    return returnArray
}

private fun decodeString(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x76).toChar()
    }
    for (n in chars.indices) {
        val mask = when (n % 7) {
            0 -> 114
            1 -> 36
            2 -> 41
            3 -> 32
            4 -> 66
            5 -> 115
            else -> 118
        }
        // With key 120 at n = 1 the mask is 36, so the character is XORed with 120 xor 36 = 92. A
        // one-character chunk is XORed with 0x76 beforehand.
        chars[n] = (chars[n].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
