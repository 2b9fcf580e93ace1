/*
 * Answers questions about an argument array by comparing its entries with a string table that is
 * built once, when the companion object is first used. Flag properties check whether an entry is
 * present anywhere in the array. Value properties read the entry that follows a key, through
 * lookupMapped.
 */
package com.jetbrains.toolbox

public class CommandLineArgs(public val arguments: Array<String>) {

    // region args

    public val hasBackend: Boolean
        get() = arguments.contains(lookupTable[0])

    public val hasCreateMode: Boolean
        get() = arguments.contains(lookupTable[2])

    public val hasDebugMode: Boolean
        get() = arguments.contains(lookupTable[1])

    public val hasVerboseOutput: Boolean
        get() = arguments.contains(lookupTable[6])

    public val hasAllProjectsView: Boolean
        get() = arguments.contains(lookupTable[5])

    public val hasTestMode: Boolean
        get() = arguments.contains(lookupTable[3])

    /**
     * The result is empty when the key is missing or is the last argument.
     */
    public val extraMessages: String
        get() = lookup(arguments, lookupTable[4]) ?: ""

    /**
     * Zero covers both a missing key and a key given as the final argument. A following value that
     * is not a whole number makes toLong throw instead of falling back.
     */
    public val ownerWindowId: Long
        get() = lookupLong(arguments, lookupTable[8]) ?: 0L

    // endregion

    // region helpers

    private fun lookup(args: Array<String>, key: String): String? {
        return lookupMapped(args, key) { it }
    }

    private fun lookupLong(args: Array<String>, key: String): Long? {
        return lookupMapped(args, key) { it.toLong() }
    }

    // Maps the value that follows the given key; a key without a following value yields null
    private fun <T> lookupMapped(
        args: Array<String>,
        key: String,
        mapper: (String) -> T
    ): T? {
        val keyIndex = args.indexOf(key)
        // The upper bound keeps keyIndex + 1 inside the array. For example, with three arguments,
        // a key found at index 2 yields null. Only the first occurrence of a key counts, because
        // indexOf stops there.
        return if (keyIndex >= 0 && keyIndex < args.size - 1) {
            mapper(args[keyIndex + 1])
        } else {
            null
        }
    }

    // endregion

    private companion object {

        // region strings

        private val lookupTable: Array<String> = decodeTable()

        // Decodes the obfuscated string table in two parts, each with its own seed
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // There is one slot per table entry, and the unchecked cast at the end assumes every
            // slot was filled.
            val rawStrings = arrayOfNulls<String>(9)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var sizeHint = 7
            var rawStringIndex = -1
            var seed = 17
            var lastPart = false
            while (true) {
                // This steps past the length character that sits before every chunk after the
                // first. Starting at -1 makes the first chunk begin at index 0.
                rawStringIndex++
                val chunk = encoded.substring(rawStringIndex, rawStringIndex + sizeHint)
                rawStrings[count++] = chunk.toXorChars().decodeChars(seed)
                rawStringIndex += sizeHint
                // A character still inside the current part gives, by its code, the length of the
                // next chunk.
                if (rawStringIndex < encodedLength) {
                    sizeHint = encoded[rawStringIndex].code
                    continue
                }
                // The loop ends after the second part. The first pass instead resets the state
                // below for the second part.
                if (lastPart) {
                    break
                }
                encoded = ""
                encodedLength = encoded.length
                sizeHint = 9
                rawStringIndex = -1
                seed = 7
                lastPart = true
            }
            return rawStrings as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // Only one-character chunks get this extra XOR before the positional one.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun CharArray.decodeChars(seed: Int): String {
            for (index in indices) {
                val mask = when (index % 7) {
                    0 -> 20
                    1 -> 87
                    2 -> 11
                    3 -> 78
                    4 -> 72
                    5 -> 71
                    else -> 98
                }
                // The key is seed xor mask, where the mask repeats every seven positions within
                // the chunk. For seed 17 at index 8, the mask for 1 applies and the key is 17 xor
                // 87 = 70.
                this[index] = (this[index].code xor (seed xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(this).intern()
        }

        // endregion

    }

}
