/*
 * Describes one channel of an application by its install directory, application id, channel id and
 * whether it was detected or is being installed. It is a plain value: equals and hashCode cover
 * all five fields, so BuildInfo equality depends on them too. toString shows only the install
 * directory after a prefix from a string table. That table is built once, when the companion is
 * first used, by slicing character pools and XOR-decoding each slice with a key and a seven-step
 * position mask.
 */
package com.jetbrains.toolbox

import java.io.File

class ChannelDescriptor(
    val isDetected: Boolean,
    val installDir: File,
    val applicationId: String,
    val channelId: String,
    val isInstalling: Boolean
) {
    /**
     * Combines all five fields with the 31-multiplier scheme, booleans counted as 1 or 0, matching
     * the fields compared in equals.
     */
    override fun hashCode(): Int {
        var result = if (this.isDetected) 1 else 0
        result = result * 31 + this.installDir.hashCode()
        result = result * 31 + this.applicationId.hashCode()
        result = result * 31 + this.channelId.hashCode()
        result = result * 31 + (if (this.isInstalling) 1 else 0)
        return result
    }

    override fun toString(): String {
        // Shows only the install directory, so two unequal descriptors can print the same.
        return ChannelDescriptor.strings[2] + this.installDir
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is ChannelDescriptor) {
            return false
        }

        // Two descriptors that differ only in isInstalling are unequal, which also makes the
        // BuildInfo objects holding them unequal.
        return this.isDetected == other.isDetected && this.installDir == other.installDir && this.applicationId == other.applicationId && this.channelId == other.channelId && this.isInstalling == other.isInstalling
    }

    companion object {
        private val strings: Array<String> = run {
            // Four slots, filled by slicing up to two pools; a slot left empty makes the final map
            // with !! throw.
            val strings_buffer = arrayOfNulls<String>(4)
            var strings_index = 0
            var binPool = ""
            var strings_ld = "".length
            var sliceLen = '\t'.code
            var sliceOff = -1
            var keyMask = 75
            var binLen = -1
            writeStrings@ while (true) {
                sliceOff++
                val binSlice = binPool.substring(sliceOff, sliceOff + sliceLen)
                val binary_clearText = decryptString(keyMask, decodeChars(binSlice))
                strings_buffer[strings_index++] = binary_clearText

                sliceOff += sliceLen
                // After the first slice, each slice's length is read from the pool character just
                // before it.
                if (sliceOff < strings_ld) {
                    // every following slice starts with its length
                    sliceLen = binPool[sliceOff].code
                    continue@writeStrings
                }

                // binLen becomes 0 only when the second pool is loaded, which ends the loop after
                // that pool.
                if (binLen == 0) {
                    break@writeStrings
                }

                // the second pool is decrypted with its own key
                binPool = ""
                strings_ld = "".length
                sliceLen = '\t'.code
                sliceOff = -1
                keyMask = 47
                binLen = 0
            }
            strings_buffer.map({ it!! }).toTypedArray()
        }

        private fun decodeChars(bin: String): CharArray {
            val charArray = bin.toCharArray()
            // Only a one-character slice has its character XORed with a constant; longer slices
            // pass through unchanged.
            if (charArray.size < 2) {
                val first = charArray[0]
                charArray[0] = (first.code xor 0x36).toChar()
            }

            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            // XORs each character with key xor a value that cycles every seven positions, then
            // interns the result.
            for (i in charArray.indices) {
                var up = 0
                val remainder = i % 7
                if (remainder == 0) {
                    up = 120
                } else if (remainder == 1) {
                    up = 95
                } else if (remainder == 2) {
                    up = 56
                } else if (remainder == 3) {
                    up = 50
                } else if (remainder == 4) {
                    up = 106
                } else if (remainder == 5) {
                    up = 56
                } else if (remainder == 6) {
                    up = 54
                }

                val c = charArray[i]
                charArray[i] = (c.code xor (key xor up).toChar().code).toChar()
            }

            return String(charArray).intern()
        }
    }
}
