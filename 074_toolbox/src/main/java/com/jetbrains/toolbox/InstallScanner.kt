/*
 * Finds installed builds by walking three directory levels under a child of the given directory
 * and turning each qualifying build folder into an AppItem. listInstalls builds a channel from
 * each build folder's parent folders through the ChannelFactory and hands the folder to
 * loadInstall. loadInstall reads and checks the folder's JSON descriptor and returns null for
 * anything unusable, so rejected folders are just left out. A failure in one build folder is
 * logged and the scan moves on. The child name and the log texts come from a string table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.PackageFormat
import java.io.File
import org.tinylog.kotlin.Logger

class InstallScanner(private val directory: File) {
    fun listInstalls(locals: ChannelFactory): List<AppItem> {
        val subdirectory: File = FileCopier.resolveChild(directory, STRINGS[8])
        // An absent or unreadable folder makes listFiles return null, which becomes an empty
        // array, so the method returns an empty list instead of failing.
        val subdirectories = subdirectory.listFiles() ?: arrayOf<File>()
        val packages = ArrayList<AppItem>()
        Logger.a(STRINGS[20] + subdirectory + " " + subdirectories.joinToString())
        for (mainDir in subdirectories) {
            if (mainDir.isDirectory) {
                val mainDirFiles: Array<File> = mainDir.listFiles() ?: arrayOf<File>()
                Logger.a(STRINGS[5] + mainDir)
                for (subDir in mainDirFiles) {
                    if (subDir.isDirectory) {
                        val subDirFiles: Array<File> = subDir.listFiles() ?: arrayOf<File>()
                        Logger.a(STRINGS[3] + subDirFiles.joinToString())
                        for (installDir in subDirFiles) {
                            try {
                                // Plain files and one entry name from the table are skipped; the
                                // continue sits inside try but still moves to the next build
                                // folder.
                                if (installDir.name == STRINGS[12] || !installDir.isDirectory) {
                                    continue
                                }
                                // A fresh channel is made for every build folder from its parent
                                // folder, using the first-level and second-level folder names.
                                val channel = locals.createChannel(
                                    subDir,
                                    mainDir.name,
                                    subDir.name,
                                    false
                                )
                                val item = loadInstall(channel, installDir.path)
                                if (item != null) {
                                    packages.add(item)
                                }
                            } catch (e: Throwable) {
                                // Catching Throwable keeps one broken folder, or a failed channel
                                // creation, from ending the whole scan; the log message names all
                                // three levels.
                                Logger.error(e, STRINGS[19] + installDir + STRINGS[13] + subDir + STRINGS[9] + mainDir)
                            }
                        }
                    }
                }
            }
        }
        return packages
    }

    /**
     * The supplied FeedItem is not used; the descriptor is read again from buildDir, so the result
     * reflects what is on disk.
     */
    fun loadInstallFromItem(channel: Channel, buildDir: String, item: FeedItem): AppItem? {
        return loadInstall(channel, buildDir)
    }

    /**
     * Returns null if the descriptor is missing or not a file, too large, or unparseable, if a Dmg
     * build on macOS cannot be resolved, or if the resulting AppItem is invalid.
     */
    private fun loadInstall(channel: Channel, buildDir: String): AppItem? {
        val descriptor = AppItem.descriptorFile(buildDir)
        if (!descriptor.exists() || !descriptor.isFile) {
            Logger.a(STRINGS[15] + buildDir)
            return null
        }
        // Descriptors over 5242880 bytes are rejected before readText, so an oversized file is
        // never loaded into memory.
        if (descriptor.length() > 5242880L) {
            Logger.a(STRINGS[4] + descriptor.absolutePath)
            return null
        }
        val item: FeedItem
        try {
            // Any parse or read error gives null instead of being thrown.
            item = JsonHelpers.getJson().decodeFromString(FeedItem.serializer(), descriptor.readText())
        } catch (e: Throwable) {
            Logger.a(STRINGS[7] + descriptor.absolutePath)
            return null
        }
        // appPath starts as the build folder and can change only on macOS for Dmg or Zip packages.
        var appPath = buildDir
        if (PlatformEnvironment.instance.isMac) {
            val format = item.download().format()
            if (format == PackageFormat.Dmg || format == PackageFormat.Zip) {
                try {
                    // If findSingleFile throws, a Dmg build is dropped but a Zip build keeps
                    // buildDir as its appPath.
                    appPath = FileCopier.findSingleFile(File(appPath)).absolutePath
                } catch (e: Throwable) {
                    if (format == PackageFormat.Dmg) {
                        Logger.a(STRINGS[14] + item.displayName())
                        return null
                    }
                }
            }
        }
        // buildDir and appPath are both passed; they differ only when the macOS lookup succeeded.
        val packageInfo = AppItem.create(item, buildDir, appPath, channel)
        if (!packageInfo.isValid()) {
            Logger.a(STRINGS[17] + descriptor.absolutePath)
            return null
        }
        Logger.a(STRINGS[10] + buildDir + " " + packageInfo)
        return packageInfo
    }

    private companion object {
        /**
         * Filled once, in order, from two segments with keys 69 and 35 whose first entries are 6
         * and 8 chars long.
         */
        private val STRINGS: Array<String> = decodeTable(26, Triple("", 6, 69), Triple("", 8, 35))

        // Each segment holds its data, the length of its first entry and its key;
        // every later entry is preceded by a char giving its length.
        private fun decodeTable(size: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
            // Entries are written one after another across segments, so segment order decides the
            // index that callers use.
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = data.substring(pos, pos + length).toXorChars().decryptString(key)
                    pos += length
                    if (pos >= data.length) break
                    // The next entry's length is the code of the char at pos, and pos then skips
                    // that length char.
                    length = data[pos].code
                    pos++
                }
            }
            // Callers use the result as non-null strings, so the segments are expected to fill
            // exactly size slots.
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                // Only one-char entries get this extra XOR with 0x64 before the positional step.
                if (size < 2) {
                    this[0] = (this[0].code xor 0x64).toChar()
                }
            }

        private fun CharArray.decryptString(i: Int): String {
            for (ci in indices) {
                val c = this[ci]
                // The value cycles every 7 positions and is XORed with the segment key before it
                // is applied; for example, position 8 gives 8 % 7 = 1, so the char is XORed with
                // 43 xor key.
                val key = when (ci % 7) {
                    0 -> 105
                    1 -> 43
                    2 -> 47
                    3 -> 25
                    4 -> 126
                    5 -> 74
                    else -> 100
                }
                this[ci] = (c.code xor (i xor key)).toChar()
            }
            return String(this).intern()
        }
    }
}
