/*
 * Reads and writes a ResourceHolder whose single element, at index 0, is an ApplicationInfo
 * handled by ApplicationInfoSerializer. The strings table is built once, when the object is first
 * used, and feeds the descriptor. Because Kotlin initializes object properties in declaration
 * order, strings must stay above descriptor. serialize and deserialize both open a composite with
 * the descriptor, work on it, and call a(descriptor) on it last.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK

import com.jetbrains.toolbox.serialization.ApplicationInfo
import com.jetbrains.toolbox.serialization.ApplicationInfoSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = "", imports = []),
    level = DeprecationLevel.HIDDEN
)
public object DRSerializer : HJ<ResourceHolder> {
    // Two encoded blocks, each split into length-prefixed pieces and decoded with the block's own key.
    private val strings: Array<String> = run {
        // The table holds five entries. count is not reset between blocks, so the second block's
        // pieces follow the first block's.
        val table = Array(5) { "" }
        var count = 0
        for ((block, firstLength, key) in listOf(Triple("", 24, 27), Triple("", 7, 4))) {
            var length = firstLength
            var position = 0
            while (true) {
                table[count++] = decodeChars(key, prepareChars(block.substring(position, position + length)))
                position += length
                if (position >= block.length) break
                // The next piece's length is the code of the character after the current piece,
                // and position++ skips that character. For example, a prefix with code 5 makes the
                // next piece five characters long.
                length = block[position].code
                position++
            }
        }
        table
    }

    override val descriptor: GB = H5(strings[0], this, 1).apply { a(strings[4], false) }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: ResourceHolder) {
        val composite = encoder.b(descriptor)
        ResourceHolder.write(value, composite, descriptor)
        composite.a(descriptor)
    }

    override fun deserialize(decoder: Hd): ResourceHolder {
        var applicationInfo: ApplicationInfo? = null
        var bitField0 = 0

        decoder.e(descriptor).apply {
            // When b() is true, element 0 is read once with no index loop. bitField0 becomes
            // Int.MAX_VALUE, which sets every low bit, including bit 0.
            if (b()) {
                applicationInfo = a(descriptor, 0, ApplicationInfoSerializer)
                bitField0 = Int.MAX_VALUE
            } else {
                var localInput = true
                loop@ while (localInput) {
                    // The loop reads indexes until -1. Index 0 passes the earlier applicationInfo,
                    // so a repeated index gets the value already read, and it sets bit 0. Any
                    // other index throws bo(index).
                    when (val index = b(descriptor)) {
                        -1 -> localInput = false
                        0 -> {
                            applicationInfo = a(descriptor, 0, ApplicationInfoSerializer, applicationInfo)
                            bitField0 = bitField0 or 1
                        }
                        else -> throw bo(index)
                    }
                }
            }
        }.a(descriptor)

        // If index 0 never arrives, applicationInfo stays null and bit 0 stays clear.
        return ResourceHolder(bitField0, applicationInfo)
    }

    override fun a(): Array<Gj<*>> = arrayOf(ApplicationInfoSerializer)

    // A one-character piece gets its character flipped before decoding.
    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x70).toChar()
        }
        return chars
    }

    // XORs every character with the key and a mask cycling over seven positions.
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, index 9 gives 9 % 7 = 2 and mask 125. With key 27, each character is
            // XORed with 27 xor 125 = 102.
            val mask = when (index % 7) {
                0 -> 127
                1 -> 22
                2 -> 125
                3 -> 53
                4 -> 16
                5 -> 1
                else -> 112
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
