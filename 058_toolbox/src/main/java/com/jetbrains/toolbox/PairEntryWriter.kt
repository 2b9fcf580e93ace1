package com.jetbrains.toolbox

/**
 * Accepts a pair and hands its two values to the dispatcher as one object.
 */
internal class PairEntryWriter(private val dispatcher: CommandDispatcher) : Function1<ResourcePair, Unit> {

    override fun invoke(pair: ResourcePair) = writePair(pair)

    /**
     * Send both values of the given [pair] to the dispatcher as one object.
     */
    fun writePair(pair: ResourcePair) {
        dispatcher.add(
            strings[0],
            JsonHelper.createObject(
                strings[3] to pair.first,
                strings[1] to pair.second
            )
        )
    }

    companion object {
        private val strings: Array<String> = decode(15, "", 27) + decode(127, "", 2)

        /**
         * Decrypts the length-prefixed parts of [encrypted]; the first part's length is [firstLength].
         */
        private fun decode(key: Int, encrypted: String, firstLength: Int): Array<String> {
            val parts = mutableListOf<String>()
            var partLength = firstLength
            var index = -1
            while (true) {
                index++
                parts.add(decrypt(key, maskSingle(encrypted.substring(index, index + partLength))))
                index += partLength
                if (index >= encrypted.length) break
                partLength = encrypted[index].code
            }
            return parts.toTypedArray()
        }

        // A part of a single character gets an extra mask.
        private fun maskSingle(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 58
                    1 -> 39
                    2 -> 91
                    3 -> 67
                    4 -> 106
                    5 -> 124
                    else -> 20
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
