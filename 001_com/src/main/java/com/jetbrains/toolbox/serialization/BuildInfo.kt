/*
 * Holds an optional product code and active build string, and compares and hashes instances by
 * both values. BuildInfoSerializer builds instances through the bitmask constructor and writes
 * them through writeSelf, which emits the fields at indices 0 and 1. The companion decodes a
 * five-slot string table when the class initializes, and toString takes its field labels from that
 * table.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij
import c.b.d.Il

@Gq public class BuildInfo (
        productCode: String? = null,
        activeBuild: String? = null) {
    public var productCode: String? = productCode
        private set

    @Gp("active_build")
    public var activeBuild: String? = activeBuild
        private set

    // Used by BuildInfoSerializer; the bits of seen1 mark the fields that were read.
    public constructor(seen1: Int, productCode: String?, activeBuild: String?,
            serializationConstructorMarker: Ij?) : this() {
        // Both fields end up null when getKey returns null, whatever seen1 holds. For example,
        // seen1 = 1 with a key keeps productCode and leaves activeBuild null, because bit 2 is
        // clear.
        val key: String? = AppDescriptor.getKey()
        this.productCode = if ((seen1 and 1) != 0 && key != null) productCode else null
        this.activeBuild = if ((seen1 and 2) != 0 && key != null) activeBuild else null
    }

    override fun hashCode(): Int {
        var result = 0
        // The multiplier 31 makes field order count, and a null field adds 0, so an instance with
        // both fields null hashes to 0.
        result = 31 * result + (productCode?.hashCode() ?: 0)
        result = 31 * result + (activeBuild?.hashCode() ?: 0)
        return result
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildInfo) return false
        if (productCode != other.productCode) return false
        if (activeBuild != other.activeBuild) return false
        return true
    }
    override fun toString(): String {
        // Labels come from slots 2 and 3 of the table, which is filled when the class initializes,
        // before any instance exists.
        val sb = StringBuilder("")
                .append(strings[2]).append(this.productCode)
                .append(strings[3]).append(this.activeBuild)
                .append("")
        return sb.toString()
    }
    public companion object {
        private val strings: Array<String> = buildStrings()

        // Null fields are written only where the format asks for default values.
        @JvmStatic
        public fun writeSelf(self: BuildInfo, output: Hb, serialDesc: GB) {
            if (self.productCode != null || output.a(serialDesc, 0)) {
                output.b(serialDesc, 0, Il.b, self.productCode)
            }
            if (self.activeBuild != null || output.a(serialDesc, 1)) {
                output.b(serialDesc, 1, Il.b, self.activeBuild)
            }
        }

        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        private fun buildStrings(): Array<String> {
            // Each decoded chunk takes the next of the five slots in order, across both blocks.
            val leakBuffers = arrayOfNulls<String>(5)

            var stringIndex = 0
            var base = ""
            var base_dec = base.length
            var length = 10
            var index = -1
            var block = 111
            var lastBlock = false

            while (true) {
                index += 1
                // A chunk starts one past index, because the first pass begins at -1 and later
                // passes skip the length character. After the chunk, the code of the character at
                // index gives the next chunk length.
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
                // Once the first block is used up, the loop restarts on the second block with its
                // own first length and XOR seed. lastBlock makes the next exhaustion end the loop.
                base = ""
                base_dec = base.length
                length = 14
                index = -1
                block = 16
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return leakBuffers as Array<String>
        }

        private fun toCharBuffer(key: String): CharArray {
            val bytes = key.toCharArray()
            // Only a one-character chunk gets an extra XOR with 0x14 before the position mask.
            if (bytes.size < 2) {
                bytes[0] = (bytes[0].code xor 0x14).toChar()
            }
            return bytes
        }

        private fun decryptString(start: Int, data: CharArray): String {
            for (i in data.indices) {
                // The mask repeats every seven characters, so positions 0 and 7 share one, and
                // each is combined with the block seed.
                val ivIncrement = when (i % 7) {
                       0 -> 77
                       1 -> 82
                       2 -> 70
                       3 -> 113
                       4 -> 110
                       5 -> 95
                       else -> 20
                }
                data[i] = (data[i].code xor (start xor ivIncrement)).toChar()
            }
            return String(data).intern()
        }
    }
}
