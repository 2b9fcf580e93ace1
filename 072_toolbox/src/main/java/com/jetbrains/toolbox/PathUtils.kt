/*
 * Locates files kept next to a channel's directory and edits settings archives in place.
 * getBackupFile and getStagingFile name a sibling of metadata.directory by adding a fixed suffix
 * to its name. useArchive is the single load, mutate and save path that callers use to persist
 * changes. resolveCanonical derives a shared root from two paths. All fixed text comes from a
 * string table that is built once when the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File

object PathUtils {
    // Encoded string table, decoded once when the object is initialised.
    private val strings: Array<String> = run {
        val decoded = arrayOfNulls<String>(12)
        val count = decodeSegment("", 6, 86, decoded, 0)
        decodeSegment("", 11, 39, decoded, count)
        @Suppress("UNCHECKED_CAST")
        decoded as Array<String>
    }
    /**
     * Computed once at initialisation; the middle part is present only when CurrentPlatform
     * reports Windows.
     */
    val baseName: String = "${strings[5]}${if (CurrentPlatform.isWindows()) strings[8] else ""}${strings[10]}"

    /**
     * The block mutates the loaded file, which is then saved back to the same file; if the block
     * throws, the save is skipped and the file stays as it was.
     */
    fun useArchive(file: File, block: (SettingsFile) -> Unit) {
        val settingsFile = SettingsFile.factory.load(file)
        block(settingsFile)
        settingsFile.save(file)
    }

    /**
     * Both paths are normalised, and each must equal their common prefix plus its own fixed
     * suffix, or null is returned. For example, "P"+strings[0] and "P"+strings[9] give the
     * canonical path of "P". When the two suffixes start with the same chars, the prefix extends
     * into them and the check fails.
     */
    fun resolveCanonical(hostRoot: String?, repoRoot: String?): String? {
        if (hostRoot.isNullOrBlank() || repoRoot.isNullOrBlank()) {
            return null
        }

        val hostName = PathNormalizer.normalize(hostRoot)
        val repoName = PathNormalizer.normalize(repoRoot)
        val pathName = hostName.commonPrefixWith(repoName)
        if (hostName != pathName + strings[0] || repoName != pathName + strings[9]) {
            return null
        }

        return File(pathName.trimEnd(*charArrayOf())).canonicalPath
    }

    /**
     * For a directory /x/app, the result lies in /x and is named "app" followed by strings[6],
     * resolved through resolveChild; the staging file follows the same scheme with strings[1].
     */
    fun getBackupFile(metadata: ChannelInfo2): File {
        val directory = metadata.directory
        val parent = directory.parentFile
        return resolveChild(parent, "${directory.name}${strings[6]}")
    }

    private fun buildStagingFile(metadata: ChannelInfo2): File {
        val directory = metadata.directory
        val parent = directory.parentFile
        return resolveChild(parent, "${directory.name}${strings[1]}")
    }

    fun getStagingFile(metadata: ChannelInfo2): File {
        return buildStagingFile(metadata)
    }

    /**
     * Same chunk walk as elsewhere: the 12 slots are filled with key 86 and then key 39, the
     * second pass starting at the first pass's count.
     */
    private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var offset = -1
        while (true) {
            offset++
            target[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= data.length) {
                return count
            }
            chunkLength = data[offset].code
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A chunk shorter than two chars gets an extra XOR with 0x11 on its only char.
            chars[0] = (chars[0].code xor 0x11).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For index 7, 7 % 7 = 0 selects mask 92, and with key 86 the char is XORed with 86
            // xor 92 = 10.
            val mask = when (index % 7) {
                0 -> 92
                1 -> 40
                2 -> 64
                3 -> 61
                4 -> 104
                5 -> 66
                else -> 17
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
