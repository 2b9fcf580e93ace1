/*
 * Answers queries about a command-line argument array. Flag checks test whether a fixed option
 * string appears anywhere in the array, and value getters return the element right after an option
 * name, converted, with a default when it is absent. Every option string comes from the
 * companion's table, which is built once when the companion initializes by running each masked
 * chunk through prepare and unmask. The getters only read the array, so they can be called in any
 * order.
 */
package com.jetbrains.toolbox

class CommandLineArgs(private val arguments: Array<String>) {
    fun hasFlagA(): Boolean {
        val strings = strings
        // Presence anywhere counts, even where the string occurs as the value of another option.
        return arguments.contains(strings[8])
    }

    fun hasFlagB(): Boolean {
        val strings = strings
        return arguments.contains(strings[4])
    }

    fun hasFlagC(): Boolean {
        val strings = strings
        return arguments.contains(strings[6])
    }

    fun hasFlagD(): Boolean {
        val strings = strings
        return arguments.contains(strings[5])
    }

    fun hasFlagE(): Boolean {
        val strings = strings
        return arguments.contains(strings[1])
    }

    fun hasFlagF(): Boolean {
        val strings = strings
        return arguments.contains(strings[2])
    }

    /**
     * Yields "" when the option is missing or is the last element.
     */
    fun getStringArgument(): String = findArgument(arguments, strings[3]) ?: ""
    /**
     * Yields 0 when the option is missing, is the last element, or is followed by text that is not
     * a valid Long; for example "12x" parses to null and so gives 0.
     */
    fun getLongArgument(): Long = lookupArgument(arguments, strings[0]) { it.toLongOrNull() } ?: 0L
    /**
     * Returns the constructor's own array, so changes made through it are seen by every later
     * query.
     */
    fun getArguments(): Array<String> = arguments

    private fun findArgument(args: Array<String>, name: String): String? = lookupArgument(args, name) { it }

    // Returns the converted value that follows the option name.
    private fun <T> lookupArgument(args: Array<String>, name: String, convert: (String) -> T): T? {
        // Only the first occurrence counts; -1 means absent.
        val index: Int = args.indexOf(name)
        // A value needs a following element; with 3 arguments and the name at index 2, 2 < 2 fails
        // and null is returned.
        return if (0 <= index && index < args.size - 1) convert(args[index + 1]) else null
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The first block returns the next free slot, and the second block starts writing
            // there; the unchecked cast assumes both blocks fill all 9 slots.
            val decoded = arrayOfNulls<String>(9)
            val next = decodeBlock("", 14, 48, decoded, 0)
            decodeBlock("", 9, 17, decoded, next)
            return decoded as Array<String>
        }

        // Each entry is a masked chunk; every chunk after the first is preceded by its length as a character.
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // Reads the chunk at the current offset, then advances past it.
                target[count++] = unmask(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                // The character after a chunk holds the next chunk's length as its code and is
                // skipped; after a 14-character chunk, a code of 5 selects indices 15 to 19.
                length = blob[index].code
                index++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra xor before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through 7 values by position, and each character is xored with
                // key xor mask; with key 48, position 8 uses 50, so 48 xor 50 = 2.
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 50
                    2 -> 20
                    3 -> 80
                    4 -> 85
                    5 -> 51
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance for equal text.
            return String(chars).intern()
        }
    }
}
