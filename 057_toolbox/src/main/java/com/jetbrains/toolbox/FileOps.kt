/*
 * Holds file-path helpers and a 13-slot string table. The table is unpacked in init from two
 * packed strings, each with its own seed and first-chunk length. resultPath is assembled once from
 * table entries. withSettings loads a settings file, applies a callback and saves it.
 * resolveCanonical checks two paths against table suffixes, and siblingFile and suffixedFileOf
 * append a suffix to a feed item's file name in the same directory.
 */
package com.jetbrains.toolbox

import java.io.File

object FileOps {
    private val strings: Array<String>

    val resultPath: String

    init {
        // Unpacks the two length-prefixed string tables
        val decoded = arrayOfNulls<String>(13)
        var index = 0
        var packed = ""
        var length = packed.length
        var chunkLength = 4
        var offset = -1
        // The first table is decoded with seed 103 and the second with seed 102, both through the
        // same cycling key.
        var seed = 103
        var secondTable = false
        while (true) {
            offset++
            decoded[index++] = decode(seed, mask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = packed[offset].code
                continue
            }
            // Reaching the end of the first table swaps in the second packed string and resets the
            // offset. Reaching the end of the second table stops the loop.
            if (secondTable) {
                break
            }
            packed = ""
            length = packed.length
            chunkLength = 6
            offset = -1
            seed = 102
            secondTable = true
        }
        @Suppress("UNCHECKED_CAST")
        val table = decoded as Array<String>
        strings = table
        // Settings.instance.isEnabled() is read only once, during object initialisation, so
        // strings[3] is included or left out for the rest of the process.
        resultPath = strings[8] + (if (Settings.instance.isEnabled()) strings[3] else "") + strings[4]
    }

    fun withSettings(file: File, action: (SettingsFile) -> Unit) {
        val sf = SettingsFile.load(file)
        // This calls action exactly once with the loaded file. If action throws, the save on the
        // next line does not run.
        action.let { action(sf) }
        sf.save(file)
    }

    /**
     * Returns an empty string when either path is null or blank. It also returns an empty string
     * unless the sanitised config path equals their common prefix plus strings[11] and the
     * sanitised system path equals that prefix plus strings[5]. Otherwise it returns the canonical
     * form of the shared prefix.
     */
    fun resolveCanonical(configPath: String?, systemPath: String?): String {
        return if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
            ""
        } else {
            val clean = StringSanitizer.invoke(configPath)
            val osify = StringSanitizer.invoke(systemPath)
            val prefix: String = clean.commonPrefixWith(osify)
            if ((clean != prefix + strings[11]) || (osify != prefix + strings[5])) {
                ""
            } else {
                File(prefix.trimEnd(*charArrayOf())).canonicalPath
            }
        }
    }

    fun siblingFile(item: BaseImageFeedItem): File {
        val file = item.file()
        val capClean = file.parentFile
        // The new name is the item's file name plus strings[7], resolved in the same parent
        // directory.
        return FileUtils.resolve(capClean, file.name + strings[7])
    }

    private fun suffixedFile(item: BaseImageFeedItem): File {
        val file = item.file()
        val capClean = file.parentFile
        return FileUtils.resolve(capClean, file.name + strings[2])
    }

    fun suffixedFileOf(f: BaseImageFeedItem): File {
        return suffixedFile(f)
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-character chunks are XORed with 0x3c before decoding. Longer chunks are left
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 10
                1 -> 105
                2 -> 68
                3 -> 116
                4 -> 15
                5 -> 48
                else -> 60
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
