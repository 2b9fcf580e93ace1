/*
 * Value holder for one Visual Studio installation, with four string fields. Equality and hashing
 * use all four fields in declaration order, so two instances built from the same native data are
 * equal and hash alike. toString places labels from the companion's string table between the field
 * values.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(val instanceId: String, val installationPath: String, val installationVersion: String, val displayName: String) {
    override fun toString(): String {
        val builder = StringBuilder()
        // The labels come from table entries 3, 0, 2 and 7, in that order, and each one comes
        // before the matching field.
        builder.append(strings[3])
        builder.append(this.instanceId)
        builder.append(strings[0])
        builder.append(this.installationPath)
        builder.append(strings[2])
        builder.append(this.installationVersion)
        builder.append(strings[7])
        builder.append(this.displayName)
        builder.append("")
        return builder.toString()
    }

    override fun hashCode(): Int {
        // This is the usual 31-multiplier fold with Int overflow wrapping. For field hashes 1, 2,
        // 3 and 4, ((1*31+2)*31+3)*31+4 = 31810.
        return ((this.instanceId.hashCode() * 31 + this.installationPath.hashCode()) * 31 + this.installationVersion.hashCode()) * 31 + this.displayName.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // The is check is needed before the fields can be read. Strings are compared by content
        // through ==, the same four fields that hashCode uses.
        if (other is VisualStudio2017Instance && this.instanceId == other.instanceId && this.installationPath == other.installationPath && this.installationVersion == other.installationVersion && this.displayName == other.displayName) {
            return true
        }

        return false
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the packed string table: length-prefixed entries in two blocks with different seeds.
        init {
            // Eight entries, filled first from a block with seed 73 and first length 14, then from
            // a block with seed 33 and first length 7.
            val tmp = arrayOfNulls<String>(8)
            var idx = 0
            var data = ""
            var len = data.length
            var blockSize = 14
            var seed = 73
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                tmp[idx++] = decrypt(seed, prepare(data.substring(pos, pos + blockSize)))
                pos += blockSize
                if (pos < len) {
                    blockSize = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                len = data.length
                blockSize = 7
                seed = 33
                pos = -1
                secondPart = true
            }
            strings = tmp as Array<String>
        }

        // Single-character inputs get an extra XOR before decoding.
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a position-dependent key.
        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 79
                    1 -> 11
                    2 -> 78
                    3 -> 49
                    4 -> 6
                    5 -> 68
                    else -> 33
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
