/*
 * Builds fR nodes for items, checks, component owners and action options, and reads items back out
 * of a node. The keys come from a string table decoded once in the companion object. toMap and
 * mapFromScope both start from emptyMap, and toMap then adds fields that depend on whether the
 * owner has a patch set. writeDetails nests an option's fields under one key, while parseRecord
 * works the other way and returns null for an invalid item.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ResponseMapper private constructor() {
    /**
     * The item argument is not used; each call simply returns the result of objectOf() with no
     * entries.
     */
    fun emptyMap(item: Item): fR {
        return objectOf()
    }

    fun mapFromScope(checks: Checks): fR {
        return emptyMap(checks.handle)
    }

    fun toMap(owner: ComponentOwner): fR {
        val handle = owner.product
        val map = emptyMap(handle)
        val old = owner.patchSet
        // With a patch set, the node gets the total patch size, a true flag and the entry count,
        // then returns early; for example, three entries write 3. Otherwise it gets the product's
        // full size and a false flag under different keys.
        if (old != null) {
            map.a(strings[2], old.totalSize())
            map.a(strings[4], true)
            map.a(strings[5], old.entries.size)
            return map
        }
        map.a(strings[13], handle.sizeBytes)
        map.a(strings[12], false)
        return map
    }

    /**
     * A null option leaves the node untouched; otherwise a nested node holding a constant true,
     * the key, the label and the cancel flag is stored under one key.
     */
    fun writeDetails(option: ActionOption?, node: fR) {
        if (option != null) {
            node.a(
                strings[3],
                objectOf(
                    strings[10] to true,
                    strings[1] to option.key,
                    strings[9] to option.label,
                    strings[14] to option.isCancelable
                )
            )
        }
    }

    /**
     * The item is built from one entry of the node, and it is returned only when its valid flag is
     * true.
     */
    fun parseRecord(node: fR): Item? {
        val item = Item(asObject(node.a(strings[7])))
        return if (!item.valid) null else item
    }

    private companion object {
        // The string table is stored encrypted and decoded when the class is initialised.
        private val strings: Array<String> = decodeStrings()

        /**
         * This uses the same chunked scheme as in the other classes, with 16 slots. The first part
         * starts with key 30 and length 9, the second with key 109 and length 10.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var count = 0
            var packed = ""
            var key = 30
            var chunkLength = 9
            var offset = 0
            var secondPart = false
            while (true) {
                result[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packed.length) {
                    chunkLength = packed[offset].toInt()
                    offset++
                } else if (!secondPart) {
                    secondPart = true
                    packed = ""
                    key = 109
                    chunkLength = 10
                    offset = 0
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-character chunk is XORed with 0x56 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x56).toChar()
            }
            return chars
        }

        /**
         * With key 30 at index 0, the mask gives 30 xor 30 = 0, so the first character of each
         * first-part chunk is left as it is.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 4
                    2 -> 118
                    3 -> 126
                    4 -> 7
                    5 -> 122
                    else -> 86
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
