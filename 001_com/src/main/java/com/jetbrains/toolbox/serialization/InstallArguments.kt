/*
 * Holds three required string lists, and its instances come only from the bitmask constructor,
 * which rejects a mask that is missing any field. writeSelf writes all three lists at indices 0 to
 * 2 and skips none of them. Equality and hashing cover the three lists in declaration order.
 * toString labels them from a nine-slot string table that is decoded when the class initializes.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il

@Gq public class InstallArguments {
    @Gp("first_install_arguments") public val firstInstallArguments: List<String>
    @Gp("subsequent_install_arguments") public val subsequentInstallArguments: List<String>
    @Gp("uninstall_arguments") public val uninstallArguments: List<String>

    // All three fields are required; a missing one fails the deserialization.
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
    public constructor(seen1: Int, firstInstallArguments: List<String>?,
            subsequentInstallArguments: List<String>?,
            uninstallArguments: List<String>?, serializationConstructorMarker: Ij?) {
        // Bits 1, 2 and 4 mark fields 0, 1 and 2. For example, seen1 = 3 passes the first two
        // checks and then throws bn with strings[5] at the third.
        if ((seen1 and 1) == 0) {
            throw bn(strings[2])
        }
        // A set bit paired with a null list still fails here, with a NullPointerException from the
        // non-null assertion.
        this.firstInstallArguments = firstInstallArguments!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[8])
        }
        this.subsequentInstallArguments = subsequentInstallArguments!!
        if ((seen1 and 4) == 0) {
            throw bn(strings[5])
        }
        this.uninstallArguments = uninstallArguments!!
    }

    override fun hashCode(): Int {
        var result = 0
        // Starting from 0, each list hash is folded in with multiplier 31, so swapping two unequal
        // lists changes the result.
        result = 31 * result + firstInstallArguments.hashCode()
        result = 31 * result + subsequentInstallArguments.hashCode()
        result = 31 * result + uninstallArguments.hashCode()
        return result
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallArguments) return false
        if (firstInstallArguments != other.firstInstallArguments) return false
        if (subsequentInstallArguments != other.subsequentInstallArguments) return false
        if (uninstallArguments != other.uninstallArguments) return false
        return true
    }
    override fun toString(): String {
        val sb = StringBuilder("")
                .append(strings[1]).append(this.firstInstallArguments)
                .append(strings[4]).append(this.subsequentInstallArguments)
                .append(strings[7]).append(this.uninstallArguments)
                .append("")
        return sb.toString()
    }
    public companion object {
        private val strings: Array<String> = buildStrings()

        @JvmStatic
        public fun writeSelf(self: InstallArguments, output: Hb, serialDesc: GB) {
            // Unlike BuildInfo.writeSelf, this writes every field without any null or default
            // check, each through an Hj built around Il.b.
            output.a(serialDesc, 0, Hj(Il.b), self.firstInstallArguments)
            output.a(serialDesc, 1, Hj(Il.b), self.subsequentInstallArguments)
            output.a(serialDesc, 2, Hj(Il.b), self.uninstallArguments)
        }

        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        private fun buildStrings(): Array<String> {
            // Nine slots receive the chunks of both blocks in order. The first block begins with
            // length 4 and seed 102, the second with length 16 and seed 88.
            val leakBuffers = arrayOfNulls<String>(9)

            var stringIndex = 0
            var base = ""
            var base_dec = base.length
            var length = 4
            var index = -1
            var block = 102
            var lastBlock = false

            while (true) {
                index += 1
                // Each chunk begins one past index, and the character after it supplies the next
                // chunk length. When the first block is exhausted the loop switches to the second,
                // and exhausting that one ends the loop.
                val key = base.substring(index, index + length)
                leakBuffers[stringIndex++] = decryptString(block, toCharBuffer(key))
                index += length
                if (index < base_dec) {
                    length = base[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                base = ""
                base_dec = base.length
                length = 16
                index = -1
                block = 88
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return leakBuffers as Array<String>
        }

        private fun toCharBuffer(key: String): CharArray {
            val bytes = key.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x71 before the position mask.
            if (bytes.size < 2) {
                bytes[0] = (bytes[0].code xor 0x71).toChar()
            }
            return bytes
        }

        private fun decryptString(start: Int, data: CharArray): String {
            for (i in data.indices) {
                val ivIncrement = when (i % 7) {
                       0 -> 78
                       1 -> 108
                       2 -> 73
                       3 -> 37
                       4 -> 48
                       5 -> 30
                       else -> 113
                }
                // Each character is XORed with the block seed combined with the mask for its
                // position modulo 7, so positions 0 and 7 share a mask.
                data[i] = (data[i].code xor (start xor ivIncrement)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(data).intern()
        }
    }
}
