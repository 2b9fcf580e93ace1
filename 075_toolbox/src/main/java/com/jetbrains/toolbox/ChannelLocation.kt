/*
 * A value object that says where a channel lives: its directory, whether it was detected
 * (AppItem.getChannelInfo sets true for standalone items), the application type and the channel
 * id. Equality and hashing cover all four fields, so it can serve as a map or set key. The
 * directory is stored as given, and getCanonicalDirectory resolves it on every call. That resolved
 * form is what toString and ChannelCacheRegistry use.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelLocation(
    private val detected: Boolean,
    private val directory: File,
    private val applicationType: String,
    private val channelId: String
) {
    fun isDetected(): Boolean = detected

    fun getApplicationType(): String = applicationType

    fun getChannelId(): String = channelId

    /**
     * Calls File.canonicalPath on every call, which touches the filesystem and can throw
     * IOException; symlinks and '..' segments are resolved, so the result can differ from the
     * stored directory.
     */
    fun getCanonicalDirectory(): String {
        return directory.canonicalPath
    }

    override fun toString(): String = strings[0] + getCanonicalDirectory()

    /**
     * This is the standard 31-multiplier hash: detected seeds it as 1 or 0 and each field then
     * folds in, e.g. with detected=true the second step gives 31 * 1 + directory.hashCode().
     */
    override fun hashCode(): Int {
        var result = if (detected) 1 else 0
        result = 31 * result + directory.hashCode()
        result = 31 * result + applicationType.hashCode()
        result = 31 * result + channelId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChannelLocation) return false

        if (detected != other.detected) return false
        // This compares the File objects as stored, not their canonical paths, so two locations
        // that resolve to the same directory can be unequal here even though ChannelCacheRegistry
        // maps them to one store.
        if (directory != other.directory) return false
        if (applicationType != other.applicationType) return false
        return channelId == other.channelId
    }

    companion object {
        // Unpacks the length-prefixed, XOR-masked string table.
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 9
            var offset = -1
            var key = 60
            var secondPart = false
            while (true) {
                offset++
                table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunk = 30
                offset = -1
                key = 7
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Only a single-char chunk gets this extra XOR before decodeChars; longer chunks pass
         * through unchanged.
         */
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 67
                    1 -> 30
                    2 -> 19
                    3 -> 54
                    4 -> 80
                    5 -> 22
                    else -> 85
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
