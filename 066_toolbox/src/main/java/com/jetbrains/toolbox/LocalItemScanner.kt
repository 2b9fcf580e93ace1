/*
 * Walks a three-level tree under the given directory (channel folders, then product folders, then
 * build folders) and loads an InstalledItem from each build folder that passes loadItem's checks.
 * findItems asks the ActionContext for each channel, and loadItem returns null on any failed
 * check. Log texts and a path name come from a string table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.Defaults2
import org.tinylog.kotlin.Logger
import java.io.File

class LocalItemScanner(private val directory: File) {

    fun findItems(locals: ActionContext): List<InstalledItem> {
        val itemsDir = FileUtils.resolveFile(directory, strings[15])
        // listFiles gives null when the path is not a listable directory; orEmpty makes that an
        // empty scan.
        val channelDirs = itemsDir.listFiles().orEmpty()
        val res = mutableListOf<InstalledItem>()
        Logger.a(strings[8] + itemsDir + ' '  + channelDirs.joinToString())

        for (channelDir in channelDirs) {
            if (!channelDir.isDirectory) continue

            val productDirs = channelDir.listFiles().orEmpty()
            Logger.a(strings[21] + channelDir)

            for (productDir in productDirs) {
                if (!productDir.isDirectory) continue

                val buildDirs = productDir.listFiles().orEmpty()
                Logger.a(strings[22] + buildDirs.joinToString())
                for (buildDir in buildDirs) {
                    try {
                        // One build name from the table is skipped, as are plain files; any throw
                        // for a build is logged and the scan goes on.
                        if (buildDir.name.toString() == strings[25]) continue
                        if (!buildDir.isDirectory) continue

                        // Resolved inside the try, so a failure here drops only this build.
                        val channel = locals.resolveChannel (
                            productDir,
                            channelDir.name,
                            productDir.name,
                            false
                        )

                        loadItem(channel, buildDir.path)?.let { res.add(it) }
                    } catch (e: Throwable) {
                        Logger.error(e, strings[7] + buildDir + strings[14] + productDir + strings[20] + channelDir)
                    }
                }
            }
        }

        return res
    }

    fun resolveItem(channel: Channel2, buildDir: String, item: Defaults2): InstalledItem? {
        return loadItem(channel, buildDir)
    }

    private fun loadItem(channel: Channel2, directory: String): InstalledItem? {
        val dir = InstalledItem.resolveDir(directory)

        // The resolved path must be an existing regular file, later read as JSON.
        if (!dir.exists() || !dir.isFile) {
            Logger.a(strings[3] + directory)
            return null
        }

        // Files over 5 MiB (5,242,880 bytes) are rejected before readText loads them.
        if (dir.length() > 5 * 1024 * 1024) {
            Logger.a(strings[17] + dir.absolutePath)
            return null
        }

        val ip = try {
            JsonCodec.json().decodeFromString(Defaults2.serializer(), dir.readText())
        } catch (e: Throwable) {
            Logger.a(strings[9] + dir.absolutePath)
            return null
        }

        // On macOS, Dmg and Zip packages use the entry findSingleFile finds in the build folder;
        // if that throws, a Dmg build is dropped while a Zip falls back to the build folder.
        val installPath = if (OsType.isMac && (ip.packageInfo.archiveType == ArchiveType.Dmg || ip.packageInfo.archiveType == ArchiveType.Zip)) {
            try { FileUtils.findSingleFile(File(directory)).absolutePath } catch (e: Throwable) {
                if (ip.packageInfo.archiveType == ArchiveType.Dmg) {
                    Logger.a(strings[13] + ip.build)
                    return null
                } else directory
            }
        } else {
            directory
        }

        val installedItem = InstalledItem.create(ip, directory, installPath, channel)
        // Items failing isValid are logged and left out.
        if (!installedItem.isValid) {
            Logger.a(strings[12] + dir.absolutePath)
            return null
        }

        Logger.a(strings[6] + directory + ' ' + installedItem)
        return installedItem
    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Two packed blocks of length-prefixed chunks, each decoded with its own key
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(26)
            var count = 0
            // Each triple gives a packed block, its first chunk length and its key; count carries
            // on from the first block into the second.
            for ((packed, firstLength, key) in listOf(Triple("", 8, 93), Triple("", 6, 63))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    decoded[count++] = decode(key, unmask(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    // After each chunk, the next char's code is the following chunk's length: with
                    // first length 8, chunk one is offsets 0 to 7, offset 8 holds length L, and
                    // the next chunk spans 9 to 8+L.
                    length = packed[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-char chunk is first XORed with 0x27.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with key XOR a salt picked by index mod 7, so salts repeat
                // every 7 chars; index 8 uses 106.
                val salt = when (index % 7) {
                    0 -> 2
                    1 -> 106
                    2 -> 19
                    3 -> 42
                    4 -> 6
                    5 -> 11
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
