/*
 * Holds one channel's detection flag, directory, application type and id, with equality and
 * hashing over all four fields. The companion builds a five-entry string table once, XOR-decoding
 * length-prefixed chunks in two passes. toString joins the table's fifth entry with the
 * directory's canonical path.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelDescriptor(
    val isDetected: Boolean,
    private val channelDirectory: File,
    val applicationType: String,
    val channelId: String,
) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table in two passes: the first with key 5, the second with key 32
        init {
            val obfuscatedStrings = arrayOfNulls<String>(5)
            var obfuscatedStringsIndex = 0
            var brokenString = ""
            var key = 5
            var chunkLength = 9
            var decodedStartIndex = -1
            var secondPart = false
            while (true) {
                // Moves past the length character that precedes each chunk after the first; the
                // first chunk's length comes from chunkLength's starting value.
                decodedStartIndex++
                val chunk = brokenString.substring(decodedStartIndex, decodedStartIndex + chunkLength).toCharArray()
                // One-character chunks get an extra XOR with 0x7D before the shared decoding step.
                if (chunk.size < 2) chunk[0] = (chunk[0].code xor 0x7D).toChar()
                obfuscatedStrings[obfuscatedStringsIndex++] = decodeString(key, chunk)
                decodedStartIndex += chunkLength
                if (decodedStartIndex < brokenString.length) {
                    chunkLength = brokenString[decodedStartIndex].code
                    continue
                }
                if (secondPart) break
                // After the first pass, state resets for a second source with key 32 and a
                // starting chunk length of 15; the loop breaks at the end of that second pass.
                brokenString = ""
                key = 32
                chunkLength = 15
                decodedStartIndex = -1
                secondPart = true
            }

            @Suppress("UNCHECKED_CAST")
            strings = obfuscatedStrings as Array<String>
        }

        /**
         * XORs each character in place with the key and a constant picked by its index modulo 7.
         * For example, index 8 gives 8 % 7 = 1 and uses 59. The result is interned.
         */
        private fun decodeString(
            startIndex: Int,
            decodedChars: CharArray,
        ): String {
            for (j in decodedChars.indices) {
                val obj1 = decodedChars[j]
                decodedChars[j] = (
                    (
                        (startIndex) xor
                            obj1.code xor
                            when (j % 7) {
                                0 -> 76
                                1 -> 59
                                2 -> 69
                                3 -> 125
                                4 -> 120
                                5 -> 11
                                else -> 125
                            }
                    )
                ).toChar()
            }
            return String(decodedChars).intern()
        }
    }

    /**
     * File.getCanonicalPath resolves the path through the file system and can throw IOException,
     * which toString then passes on.
     */
    fun getCanonicalPath(): String = channelDirectory.canonicalPath

    override fun toString(): String = strings[4] + getCanonicalPath()

    /**
     * Uses the same four fields as equals, so equal descriptors hash alike.
     */
    override fun hashCode(): Int {
        var result = if (isDetected) 1 else 0
        result = 31 * result + channelDirectory.hashCode()
        result = 31 * result + applicationType.hashCode()
        result = 31 * result + channelId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChannelDescriptor) return false
        // File equality compares path names, not canonical paths, so one directory reached by two
        // spellings gives unequal descriptors.
        return isDetected == other.isDetected &&
            channelDirectory == other.channelDirectory &&
            applicationType == other.applicationType &&
            channelId == other.channelId
    }
}
