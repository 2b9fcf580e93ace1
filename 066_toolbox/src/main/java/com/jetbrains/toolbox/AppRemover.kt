/*
 * Decides whether an installed item may be changed or removed, and deletes an application file.
 * canModify answers true for disabled items and otherwise applies a rule per operating system.
 * deleteApp raises an error naming the item when the file is absent, and deletes it otherwise. Its
 * messages come from a three-entry table decoded with the same chunk scheme, using its own key and
 * constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File

object AppRemover {

    /**
     * Windows requires an alias, macOS always allows it, Linux requires write access to both the
     * key path and its parent directory, and any other system is refused.
     */
    fun canModify(item: InstalledItem): Boolean {
        return item.isDisabled || when {

            OsType.isWindows && item.alias != null -> true
            OsType.isMac -> true
            OsType.isLinux -> {
                val keyFile = File(item.key)
                // Parent write access is checked because removing an entry changes the contents of
                // the directory that holds it.
                keyFile.canWrite() && keyFile.parentFile.canWrite()
            }

            else -> false
        }
    }

    /**
     * The existence check comes before deletion, so a missing file produces a message with the
     * display name instead of reaching FileUtils.
     */
    private fun deleteApp(item: Defaults2, appFile: File) {
        if (!appFile.exists()) {
            ErrorReporter.throwWithCause(strings[1] + item.displayName() + strings[0])
        }
        FileUtils.deleteFile(appFile)
    }

    // Strings are stored XOR-encoded in length-prefixed chunks.
    private val strings: Array<String> = arrayOfNulls<String>(3).let { table ->
        decodeChunks("", 15, 51, table, 0)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Chunks are laid out as in the other tables: each length is taken from the character after
     * the previous chunk, and the return value is the next free slot.
     */
    private fun decodeChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var position = -1
        while (true) {
            position++
            target[count++] = decodeString(key, toXorChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= data.length) return count
            chunkLength = data[position].code
        }
    }

    /**
     * A one-character chunk is additionally XORed with 0x4c.
     */
    private fun toXorChars(value: String): CharArray = value.toCharArray().also { chars ->
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
    }

    /**
     * The XOR value repeats every seven positions and is combined with the key passed in, which is
     * 51 here.
     */
    private tailrec fun decodeString(key: Int, chars: CharArray, index: Int = 0): String {
        if (chars.size <= index) return String(chars).intern()
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
            0 -> 0x19
            1 -> 0x4f
            2 -> 0x3d
            3 -> 0x62
            4 -> 0x3c
            5 -> 0x55
            else -> 0x4c
        })).toChar()
        return decodeString(key, chars, index + 1)
    }
}
