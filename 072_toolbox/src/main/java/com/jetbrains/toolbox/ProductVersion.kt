/*
 * Holds a product name and version string as a value object, with equality and hashing over both
 * fields. toString wraps the two with fixed text taken from a string table. The companion object
 * builds that table once, using the same two-part chunk scheme as the product manager but with its
 * own sizes and keys. EMPTY is a shared instance whose name comes from that table and whose
 * version is empty.
 */
package com.jetbrains.toolbox

class ProductVersion(val name: String, val version: String) {

    override fun toString(): String {
        // Builds the text as table entry 2, then the name, then entry 1, then the version.
        val sb = StringBuilder()
        sb.append(stringTable[2])
        sb.append(name)
        sb.append(stringTable[1])
        sb.append(version)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        // Matches equals, since both use only name and version. Multiplying the name hash by 31
        // means swapping name and version usually yields a different hash.
        return name.hashCode() * 31 + version.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Kotlin classes are final by default, so this check admits only ProductVersion instances.
        if (other !is ProductVersion) return false

        return name == other.name && version == other.version
    }

    companion object {

        private val stringTable = buildStringTable()

        /**
         * Must stay below stringTable, because companion properties initialize in declaration
         * order and EMPTY reads the table.
         */
        @JvmStatic
        val EMPTY = ProductVersion(stringTable[0], "")

        // Packed entries: each chunk is followed by the length of the next one.
        private fun buildStringTable(): Array<String> {
            // Five entries. The first part starts with a 7-character chunk and key 36, and the
            // second starts with a 4-character chunk and key 99.
            val table = arrayOfNulls<String>(5)
            var idx = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var key = 36
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                table[idx++] = decrypt(key, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = packed[pos].code
                    continue
                }
                if (lastPart) break
                packed = ""
                length = packed.length
                chunkLength = 4
                key = 99
                pos = -1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeChars(s1: String):CharArray {
            val cc = s1.toCharArray();
            if (cc.size < 2 ) {
                // As in the other table, only single-character chunks get this extra xor, here
                // with 10.
                cc[0] = (cc[0].code xor 10).toChar();
            }
            return cc;
        }

        private fun decrypt(ikey:Int, cc:CharArray):String {
            for (ii in cc.indices) {
                val key = ikey xor when (ii % 7) {
                    0 -> 126
                    1 -> 47
                    2 -> 20
                    3 -> 105
                    4 -> 73
                    5 -> 54
                    else -> 10
                }
                cc[ii] = (cc[ii].code xor key).toChar()
            }
            return String(cc).intern()
        }
    }
}
