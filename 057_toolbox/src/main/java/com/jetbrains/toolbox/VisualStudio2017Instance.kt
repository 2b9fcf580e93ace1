/*
 * Immutable value that holds one installation's id, path, version and display name. equals and
 * hashCode both use all four fields, so instances that agree on all four act as the same key in
 * maps and sets. toString puts entries 0, 4, 6 and 7 of an eight-slot string table between the
 * field values, and the companion decodes that table once from two blobs.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(
    val instanceId: String,
    val installationPath: String,
    val installationVersion: String,
    val displayName: String
) {
    override fun toString(): String {
        return StringBuilder()
            .append(
                strings[0]
            )
            .append(instanceId)
            .append(strings[4])
            .append(installationPath)
            .append(strings[6])
            .append(installationVersion)
            .append(strings[7])
            .append(displayName)
            .append("")
            .toString()
    }

    override fun hashCode(): Int {
        // This is the 31-multiplier combination, and Int overflow wraps silently. Field order
        // matters: swapping the path and version values changes the result.
        var result = instanceId.hashCode()
        result = result * 31 + installationPath.hashCode()
        result = result * 31 + installationVersion.hashCode()
        result = result * 31 + displayName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // The identity check settles self-comparison at once. Otherwise the type and all four
        // strings must match, which are the same fields hashCode uses.
        return this === other || (other is VisualStudio2017Instance
                && instanceId == other.instanceId
                && installationPath == other.installationPath
                && installationVersion == other.installationVersion
                && displayName == other.displayName)
    }

    companion object {
        /**
         * Decoded when the companion first initializes, before any toString can read it.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two encrypted blobs of length-prefixed segments
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            // The first blob opens with a 36-character segment under key 13. The second uses key
            // 29, opens with 10 characters and fills the slots from where the first stopped.
            // Between them they must produce exactly eight entries.
            val count = unpack("", 36, 13, result, 0)
            unpack("", 10, 29, result, count)
            return result as Array<String>
        }

        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into[count++] = xorDecode(key, prepareChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return count
                }
                // The next length is the code of the separator character, so one segment can hold
                // up to 65535 characters.
                length = packed[index].code
            }
        }

        // Single-character constants carry one extra XOR before decoding
        private fun prepareChars(value: String): CharArray {
            // toCharArray gives a fresh array, so the change below never alters the source string.
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        // Decrypts a string constant with a rolling seven-step XOR mask
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 84
                    2 -> 12
                    3 -> 125
                    4 -> 33
                    5 -> 76
                    else -> 17
                }
                // The mask repeats every seven positions, and the key is folded into each one.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal entries share one pooled String.
            return String(chars).intern()
        }
    }
}
