/*
 * Holds the VM options settings: directories to copy, directories to create, additional vmoptions
 * content and an environment variable name. The class gives itself value semantics by hand. equals
 * and hashCode cover exactly the four fields and agree with each other. toString puts a label from
 * a table decoded once in the companion before each field.
 */
package com.jetbrains.toolbox

class VmOptionsSettings(
    val directoriesToCopy: List<String>,
    val directoriesToCreate: List<String>,
    val additionalVmoptionsContent: String,
    val vmoptionsEnvironmentVariable: String,
) {
    /**
     * Labels come from the decoded table in the order 4, 7, 2, 5, each placed before one field.
     */
    override fun toString(): String = "${strings[4]}$directoriesToCopy${strings[7]}$directoriesToCreate${strings[2]}$additionalVmoptionsContent${strings[5]}$vmoptionsEnvironmentVariable"

    /**
     * Combines the field hashes in field order with multiplier 31, wrapping on Int overflow; field
     * hashes 1, 2, 3 and 4 give ((1*31+2)*31+3)*31+4 = 31810.
     */
    override fun hashCode(): Int = ((directoriesToCopy.hashCode() * 31 + directoriesToCreate.hashCode()) * 31 + additionalVmoptionsContent.hashCode()) * 31 + vmoptionsEnvironmentVariable.hashCode()

    /**
     * Identity is checked first, and the list fields compare element by element, so order within
     * each list matters.
     */
    override fun equals(other: Any?): Boolean = this === other || other is VmOptionsSettings && directoriesToCopy == other.directoriesToCopy && directoriesToCreate == other.directoriesToCreate && additionalVmoptionsContent == other.additionalVmoptionsContent && vmoptionsEnvironmentVariable == other.vmoptionsEnvironmentVariable

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the two encrypted string tables into one array.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0013'.code
            var position = -1
            var seed = 81
            var lastPart = false
            // Each segment's length is read from the character just before it. When the first
            // table runs out, the loop switches to the second table with its own length, seed and
            // a flag that ends the loop after that table.
            while (true) {
                position++
                result[count++] = decode(seed, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\u001c'.code
                position = -1
                seed = 53
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only strings shorter than two characters get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 73
                    1 -> 105
                    2 -> 97
                    3 -> 19
                    4 -> 33
                    5 -> 19
                    else -> 79
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
