/*
 * Finds installed products by reading descriptor files under a home directory. listInstallations
 * walks three directory levels below a fixed subdirectory of homeDir: channel folders, then
 * version folders, then item folders, skipping one reserved name. Each item folder is passed to
 * loadEntryFromPath together with its version folder's name, and findEntry does the same for one
 * known folder. loadEntryFromPath checks the descriptor file's size and parses it as JSON. On
 * macOS it may also descend into the folder's only child, and it then keeps only complete
 * descriptors. Entries that yield null are left out of the result, with a log line only.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class InstallationScanner2(private val homeDir: File) {
    fun listInstallations() : List<ProductDescriptor> {
        val dir = FileUtils.resolveFile(homeDir, strings[23])
        val channels = dir.listFiles()
        val descriptors = kotlin.collections.ArrayList<ProductDescriptor>()
        W7.i.a(strings[16] + dir + " " + channels.joinToString())
        for (channelDir in channels) {
            if (channelDir.isDirectory) {
                var versions = channelDir.listFiles()
                W7.i.a(strings[18] + channelDir)
                for (version in versions) {
                    if (version.isDirectory) {
                        val files = version.listFiles()
                        W7.i.a(strings[19] + files.joinToString())
                        for (file in files) {
                            // Skips the reserved strings[8] entry and plain files, so only
                            // directories are checked for a descriptor.
                            if  (file.name == strings[8] || !file.isDirectory) continue
                            // The version folder's name, not the channel folder's, becomes the
                            // channelId.
                            val descriptor = loadEntryFromPath(version.name, file.path)
                            if (descriptor != null) {
                                descriptors.add(descriptor)
                            }
                        }
                    }
                }
            }
        }
        return descriptors
    }

    /**
     * Loads one known folder using the installation's channel id instead of scanning the whole
     * tree.
     */
    fun findEntry(installation: ChannelInstallation, artifactFile: String, item: AppInfo) : ProductDescriptor? {
        return loadEntryFromPath(installation.channelId, artifactFile)
    }

    /**
     * retrieves the product with already known channel and location
     *
     * the method returns null if the descriptor file is missing / too large / malformed / incomplete (aka !ProductDescriptor.isComplete)
     */
    private fun loadEntryFromPath(channelId: String, artifactDirectory: String) : ProductDescriptor? {
        // Path of the descriptor file inside artifactDirectory, as given by the parser.
        val artifactDir = ProductDescriptor.parser.descriptorFile(artifactDirectory).toPath()
        if (Files.exists(artifactDir) && Files.isRegularFile(artifactDir)) {
            // 5242880 bytes is 5 MiB; larger files are skipped without being read.
            if (Files.size(artifactDir) > 5242880L) {
                W7.i.a(strings[22] + artifactDir.toAbsolutePath())
                return null
            } else {
                val f = artifactDir.toFile()
                val r = ConfigFileStore.readFile(f)
                if (!r.d()) {
                    W7.i.a(strings[6] + artifactDir.toAbsolutePath())
                    return null
                } else {
                    var traversalPath = artifactDirectory
                    // Only on macOS, and only for policy types strings[9] or strings[25],
                    // traversalPath is replaced by the folder's only child as found by
                    // FileUtils.findOnlyChild; artifactDirectory stays as it is, and both go to
                    // the parser.
                    if (PlatformInfo.current.isMac) {
                        val item = AppInfo(JsonDsl.toObject(r))
                        if (item.policy.type == strings[9] || item.policy.type == strings[25]) {
                            try {
                                traversalPath = FileUtils.findOnlyChild(File(traversalPath)).absolutePath
                            } catch (e: Throwable) {
                                // A failed child lookup drops the entry only when the policy type
                                // equals strings[5]; otherwise the error is swallowed and
                                // traversalPath stays the folder itself.
                                if (item.policy.type == strings[5]) {
                                    W7.i.a(strings[11] + item.serialize())
                                    return null
                                }
                            }
                        }
                    }
                    // The JSON is converted again from r instead of reusing the AppInfo above,
                    // which exists only on the macOS path.
                    val descriptor = ProductDescriptor.parser.create(JsonDsl.toObject(r), artifactDirectory, traversalPath, channelId)
                    if (!descriptor.isComplete) {
                        W7.i.a(strings[2] + artifactDir.toAbsolutePath())
                        return null
                    } else {
                        W7.i.a(strings[14] + artifactDirectory + " " + descriptor)
                        return descriptor
                    }
                }
            }
        } else {
            W7.i.a(strings[10] + artifactDirectory)
            return null
        }
    }
    /**
     * Builds its strings table with the same two-phase segment loop as InstallManager, but with
     * its own keys and 27 slots.
     */
    companion object {
        private var strings:Array<String> = arrayOf()
        init {
            // Decodes the obfuscated string table
            val decryptedStrings = Array<String>(27, { "" })

            var result = 0
            var input = ""
            var strLength = input.length
            var decryptionKey = '\u0007'
            var modIndex = -1

            outer@ while (true) {
                var xorKey = 56
                modIndex += 1

                // The substring starts just past the length character at the old modIndex and is
                // exactly decryptionKey.code chars long.
                var decryptedChars = input.substring(modIndex, modIndex + decryptionKey.code)

                var keyMask = -1
                while (true) {
                    val decryptedString = decryptString(xorKey, toXorChars(decryptedChars))
                    if (keyMask == 0) {
                        decryptedStrings[result++] = decryptedString
                        modIndex += decryptionKey.code
                        if (modIndex < strLength) {
                            decryptionKey = input[modIndex]
                        } else {
                            strings = decryptedStrings
                            break@outer
                        }
                    } else {
                        decryptedStrings[result++] = decryptedString
                        modIndex += decryptionKey.code
                        if (modIndex < strLength) {
                            decryptionKey = input[modIndex]
                            continue@outer
                        } else {
                            input = ""
                            strLength = input.length
                            decryptionKey = '\u0003'
                            modIndex = -1
                        }
                    }

                    // The second phase uses xorKey 61 instead of 56, so the two inputs are
                    // transformed with different masks.
                    xorKey = 61
                    modIndex += 1
                    decryptedChars = input.substring(modIndex, modIndex + decryptionKey.code)
                    keyMask = 0
                }
            }

        }

        private fun toXorChars(input:String):CharArray {
            val input = input.toCharArray()
            if (input.size < 2) input[0] = (input[0].code xor 14).toChar()
            return input
        }

        /**
         * Same per-char XOR as in InstallManager, but with this class's own seven constants; for
         * example, index 1 with xorKey 56 gives the mask 56 xor 109 = 85.
         */
        private fun decryptString(xorKey: Int, chars: CharArray): String {
            val chars = chars
            for (i2 in chars.indices) {
                val current = chars[i2].code
                val finalKey = when (i2 % 7) {
                    0 -> 48
                    1 -> 109
                    2 -> 103
                    3 -> 74
                    4 -> 32
                    5 -> 8
                    else -> 14
                }

                chars[i2] = (current xor (xorKey xor finalKey)).toChar()
            }
            return String(chars).intern()
        }
    }
}
