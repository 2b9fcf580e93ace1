/*
 * Finds installed applications on Windows from three sources and hands each one to the base
 * scanner. Registry subkeys in two hives, each read in both currentUserOnly modes, give install
 * directories for scanApplicationByInstallDir. A second registry pass and an instance enumeration
 * give executables that become feed items through VisualStudio.makeVisualStudioFeedItem and
 * addFeedItem. Registry paths, value names and log texts come from the companion's strings table,
 * built once with the companion, and ourVsMarketingVersionsMap turns version keys into display
 * labels.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration.RegistryHive
import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerWindows(locals: LocalChannelProvider) :
    DetectedApplicationsScanner(locals) {

    override fun scan() {
        // There are four passes in all: each hive is read with currentUserOnly true and then
        // false. This loop does not skip a key it has already seen, so a key visible in several
        // passes is handled once per pass.
        for (rootKey in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
            for (currentUserOnly in listOf(true, false)) {
                val list = Win32Integration.listRegKeys(rootKey, strings[2], currentUserOnly)
                for (name in list) {
                    // Only subkey names accepted by canBeIntelliJApplicationName are read further;
                    // the rest are skipped without logging.
                    if (canBeIntelliJApplicationName(name)) {
                        val installLocation = Win32Integration.readRegValue(rootKey,
                                strings[26] + name, strings[33],
                                currentUserOnly)

                        // A non-empty install-location value wins. Otherwise the path value from
                        // the second key is used and its grandparent directory is taken, e.g.
                        // C:\Apps\Tool\bin\tool.exe gives C:\Apps\Tool. A missing file or an empty
                        // value yields an empty string, which the check below rejects.
                        val executableLocation = if (installLocation.isNotEmpty()) {
                            installLocation
                        } else {
                            val fallbackPathValue = Win32Integration.readRegValue(
                                    rootKey,
                                    strings[24] + name,
                                    strings[29],
                                    currentUserOnly)

                            if (fallbackPathValue.isNotEmpty()) {
                                val file = File(fallbackPathValue)
                                if (file.exists()) {
                                    // need to go two levels up
                                    file.parentFile.parent
                                } else {
                                    "" // non-existent file, ignore
                                }
                            } else {
                                "" // empty registry value, ignore
                            }
                        }

                        val version = Win32Integration.readRegValue(rootKey,
                                strings[24] + name, strings[10], currentUserOnly)

                        val name__ = Win32Integration.readRegValue(rootKey, strings[24] + name,
                                strings[21],
                                currentUserOnly)

                        // All four must hold: a non-empty location that exists on disk, plus
                        // non-empty version and name values; otherwise the key is dropped without
                        // logging.
                        if (executableLocation != "" && File(executableLocation).exists() && version != "" && name__ != "") {
                            Logger.info("${strings[34]}$executableLocation $version${strings[1]}$name__")
                            // The second argument is one more value read from the same key, passed
                            // as read, possibly empty.
                            scanApplicationByInstallDir(executableLocation,
                                    Win32Integration.readRegValue(rootKey, strings[24] + name, strings[23],
                                            currentUserOnly)
                            )
                        }
                    }
                }
            }
        }

        // The second source lists version subkeys in the HKLM hive, then probes the same subfolder
        // in the HKCU hive for variants of each version.
        val hiveType = RegistryHive.RegistryHive_HKLM
        val otherHiveType = RegistryHive.RegistryHive_HKCU
        val subfolder = strings[13]
        val devenvPath = strings[4]

        for (currentUserOnly in listOf(true, false)) {
            val visualStudioVersions = Win32Integration.listRegKeys(hiveType, subfolder, currentUserOnly)
            for (version in visualStudioVersions) {
                val installDir = Win32Integration.readRegValue(
                        hiveType, subfolder + "" + version, strings[31],
                        currentUserOnly)

                val shortVersion = version
                // A version is used only when its install directory value is non-empty, exists,
                // and contains the relative path devenvPath.
                if (installDir != "" && File(installDir).exists()) {
                    val devenvAbsolutePath = File(installDir, devenvPath)
                    if (devenvAbsolutePath.exists()) {
                        Logger.info("${strings[32]}$shortVersion${strings[35]}$installDir")
                        // Versions absent from ourVsMarketingVersionsMap fall back to the raw key
                        // name, so the label is never null.
                        val marketName = ourVsMarketingVersionsMap[shortVersion] ?: shortVersion
                        addFeedItem(
                                VisualStudio.makeVisualStudioFeedItem(
                                        devenvAbsolutePath, shortVersion, "", null,
                                        strings[19] + marketName))

                        val versionCandidates = Win32Integration.listRegKeys(otherHiveType, subfolder, currentUserOnly)
                        for (versionCandidate in versionCandidates) {
                            if (versionCandidate.startsWith(shortVersion)
                                    && !versionCandidate.startsWith(shortVersion + "")
                                    && shortVersion != versionCandidate
                            ) {
                                // The suffix is what follows the version in the candidate name,
                                // e.g. version 15.0 and candidate 15.0_x give _x.
                                val suffix = versionCandidate.drop(shortVersion.length)
                                Logger.info(strings[3] + suffix)
                                addFeedItem(
                                        VisualStudio.makeVisualStudioFeedItem(
                                                devenvAbsolutePath, shortVersion, suffix, null,
                                                strings[19] + marketName))
                            }
                        }
                    } else {
                        Logger.info("${strings[37]}$installDir${strings[22]}$devenvAbsolutePath${strings[5]}")
                    }
                }
            }
        }

        // The third source enumerates instances directly. Each instance whose install path and
        // executable exist gets a base feed item carrying its instanceId, then one more item per
        // matching folder under local app data.
        for (studio in VisualStudio2017.enumerateInstances()) {
            Logger.info("${strings[15]}${studio.instanceId} ${studio.displayName} ${studio.version}${strings[30]}${studio.installPath}")
            if (File(studio.installPath).exists()) {
                val devenvAbsolutePath = File(studio.installPath, strings[16])
                if (devenvAbsolutePath.exists()) {

                    addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvAbsolutePath,
                            studio.version,
                            "",
                            studio.instanceId,
                            studio.displayName))

                    val m16Folder = File(StandardPaths.getLocalAppData()).div(strings[20])
                        .div(strings[17])

                    Logger.info(m16Folder.path)

                    // A version such as 16.4.1 splits into 16, 4 and 1. With fewer than two parts
                    // the folder search is skipped by continue, but the base item added above
                    // stays.
                    val versionParts = studio.version.split('.')
                    if (versionParts.size < 2) {
                        continue
                    }
                    val versionPrefix = versionParts[0] + "" + versionParts[1] + "" + studio.instanceId

                    // listFiles returns null when the folder is missing or unreadable, and orEmpty
                    // turns that into an empty list. Each entry must be a directory whose whole
                    // name matches the prefix followed by the strings[0] pattern. Sorting fixes
                    // the order in which items are added.
                    val index = m16Folder
                            .listFiles { file ->
                                Regex(
                                        versionPrefix + strings[0]
                                ).matches(
                                        file.name
                                ) && file.isDirectory
                            }
                            ?.map { it.name }
                            ?.sorted().orEmpty()
                    for (m16FolderName in index) {
                        // The folder named exactly as the prefix is skipped, since the base item
                        // covers it; longer names contribute their remainder as the suffix.
                        if (m16FolderName != versionPrefix
                            && m16FolderName.startsWith(versionPrefix)
                        ) {

                            val suffix = m16FolderName.drop(versionPrefix.length)

                            Logger.info(strings[14] + m16Folder.div(m16FolderName).path)

                            addFeedItem(VisualStudio.makeVisualStudioFeedItem(devenvAbsolutePath,
                                    studio.version,
                                    suffix,
                                    studio.instanceId,
                                    studio.displayName))
                        }
                    }
                } else {
                    Logger.warn("${strings[12]}${devenvAbsolutePath.path}${strings[6]}${studio.installPath}${strings[7]}")
                }
            } else {
                Logger.warn("${strings[36]}${studio.installPath}${strings[18]}")
            }
        }
    }


    companion object {

        /**
         * Read only by fixed index, so every index used in scan must be below 38.
         */
        private val strings : Array<String> = buildStrings()

        // Decodes the string table from two encoded blocks, each a sequence of length-prefixed chunks.
        private fun buildStrings(): Array<String> {
            val stringMap = Array<String>(38) { "" }
            var stringMapIndex = 0

            var encoded = ""
            var encodedLength = "".length
            var chunkLength = 2
            var position = -1
            var xorKey = 71
            var lastBlock = false

            // position starts at -1 so that the increment lands on 0 for the first chunk. After
            // each chunk, position points at a length character whose code becomes the next
            // chunkLength, and the next increment steps past it. Example: chunkLength 2 reads
            // [0,2), the char at 2 gives the next length, and the next chunk starts at 3.
            while (true) {
                position++
                val chunk = encoded.substring(position, position + chunkLength)
                stringMap[stringMapIndex++] = decryptChars(xorKey, prepareChars(chunk))

                position += chunkLength
                if (position < encodedLength) {
                    chunkLength = encoded[position].code
                    continue
                }
                // The first time a block runs out, the state is reset for the second block with
                // its own first length and key; the second time ends the loop.
                if (lastBlock) {
                    break
                }

                encoded = ""
                encodedLength = "".length
                chunkLength = '\''.code
                position = -1
                xorKey = 63
                lastBlock = true
            }

            return stringMap
        }

        /**
         * Chunks must be non-empty. Only one-character chunks get this extra XOR with 0x53 before
         * decryptChars; longer chunks pass through unchanged.
         */
        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed in place with xorKey XOR a mask chosen by index modulo 7. With xorKey
         * 71 (0x47), index 0 uses 0x47^0x22=0x65 and index 8 uses 0x47^0x72=0x35.
         */
        private fun decryptChars(xorKey: Int, chars: CharArray): String {
            for (charIndex in chars.indices) {
                val mask = when (charIndex % 7) {
                    0 -> 0x22
                    1 -> 0x72
                    2 -> 0x7f
                    3 -> 0x57
                    4 -> 0x35
                    5 -> 0x73
                    else -> 0x53
                }
                chars[charIndex] = (chars[charIndex].code xor (xorKey xor mask)).toChar()
            }

            // putting strings into cache, interned
            return chars.concatToString().intern()
        }
    }
}
