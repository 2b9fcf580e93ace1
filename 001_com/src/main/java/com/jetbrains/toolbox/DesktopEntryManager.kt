/*
 * Maintains a key=value desktop entry file and its icon. decodeIcon turns the feed's base64 icon
 * into bytes only when the file on disk is missing or holds something else. writeDesktopEntry
 * merges the enforced values, the customizable defaults and any extra keys already in the file,
 * rewrites the file only when something changed, then calls cleanup to run an external tool. Text
 * constants come from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File
import java.util.Arrays
import java.util.Base64
import org.tinylog.kotlin.Logger

class DesktopEntryManager private constructor() {

    // Icon is stored as base64
    fun decodeIcon(feedItem: AppDescriptor, iconFile: File): ByteArray? {
        // Extract only base64 data
        val base64 = feedItem.iconUrl.drop(strings[11].length)
        val decodedBase64 = Base64.getDecoder().decode(base64.toByteArray())

        // If no icon is present - write what is in feed
        if (!iconFile.exists()) {
            return decodedBase64
        }

        // If is present on filesystem - check if feed value is different than what is present
        val presentIconBase64 = Base64.getEncoder().encode(iconFile.readBytes())

        val isValueDifferent = !Arrays.equals(presentIconBase64, base64.toByteArray())

        // Icon not updated
        if (!isValueDifferent) {
            return null
        }

        return decodedBase64
    }

    /**
     * Example: the file holds A=1 and X=9, updated is {A=1} and custom is {X=5, Y=2}. A matches, X
     * keeps 9 and leaves the extras, and Y stays pending, so the file is rewritten as A=1, X=9,
     * Y=2.
     */
    fun writeDesktopEntry(path: String,
                          updatedDotDesktop: Map<String, String>,
                          customizableFields: Map<String, String> = mapOf()) {
        val file = File(path)
        // A missing file always counts as changed, so the first call writes it.
        var isCollectionDifferent = !file.exists()
        val dotDesktopMap = updatedDotDesktop.toMutableMap()
        val extraProps = customizableFields.toMutableMap()
        val writableContent = mutableMapOf<String, String>()
        if (file.exists()) {
            val existingContent = file.readProperties()
            existingContent.keys.forEach {
                // A key with no value marks the entry changed and is not carried over, so the
                // rewrite drops it.
                val value = existingContent[it] ?: run {
                    isCollectionDifferent = true
                    return@forEach
                }

                dotDesktopMap[it]?.let { updatedDotDesktopEntryValue ->
                    // Enforced entry: only track whether the stored value differs
                    isCollectionDifferent = when {
                        !isCollectionDifferent && value != updatedDotDesktopEntryValue -> true
                        else -> isCollectionDifferent
                    }
                    return@forEach
                }
                // The file's own value wins over a customizable default, so that default is no
                // longer pending.
                extraProps.remove(it)
                writableContent[it] = value // pass through unknown props
            }

            if (!isCollectionDifferent) {
                // Catches enforced keys that the file lacks entirely, which the loop above cannot
                // detect.
                isCollectionDifferent = updatedDotDesktop.keys.any { !existingContent.keys.contains(it) }
            }
        }

        // A nonempty extraProps means some customizable key is absent from the file, and that
        // alone forces a rewrite.
        if (!isCollectionDifferent && extraProps.isEmpty()) {
            return
        }

        var writableString = strings[14]
        // toMutableMap keeps insertion order, so enforced keys come first, then passed-through
        // keys, then new customizable ones, each written after the header taken from table entry
        // 14.
        dotDesktopMap.putAll(writableContent)
        dotDesktopMap.putAll(extraProps)
        dotDesktopMap.keys.forEach {
            writableString += "\n$it=${dotDesktopMap[it]}"
        }

        file.writeText(writableString)

        // The file is readable by everyone, but writable and executable only by its owner.
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, true)

        cleanup()
    }

    /**
     * Looks up an executable named by table entry 10 and runs it with one argument; if none is
     * found, nothing runs and entry 6 is passed to Logger.a.
     */
    fun cleanup() {
        val executable = InstallPaths.findExecutable(strings[10])
        if (executable != null) {
            ProcessRunner.runWithCallbacks(executable, listOf(strings[13]))
        } else {
            Logger.a(strings[6])
        }
    }

    fun getDesktopEntryPath(): String {
        val desktopEntryFile = File(InstallPaths.baseDirPath).resolveChild(strings[1])
        return desktopEntryFile.absolutePath
    }
    companion object {
        // String table, decoded once at class load
        private val strings: Array<String> = decodeStrings()

        /**
         * Each chunk of chunkLength characters becomes one entry, and the character right after
         * the chunk sets the next chunk's length. When a data string runs out, one more pass
         * follows with its own start length and key.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 50
            var key = 26
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 15
                key = 31
                index = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with seed xor a mask picked by position modulo 7. For example,
         * position 8 uses mask 44, and with seed 26 the character is XORed with 54.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 36
                    1 -> 44
                    2 -> 31
                    3 -> 127
                    4 -> 96
                    5 -> 118
                    else -> 35
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
