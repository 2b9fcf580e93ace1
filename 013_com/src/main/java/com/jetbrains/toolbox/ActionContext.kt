/*
 * Describes an action as a small text record built from the channel and the target product, with
 * the fixed text pieces taken from an encoded string table held in the companion object. The table
 * is decoded once, when the companion is first used, so describe() only concatenates
 * already-decoded entries.
 */
package com.jetbrains.toolbox

/**
 * Holds the channel descriptor, the target product and an optional parent bundle. Only settings
 * and target take part in describe().
 */
class ActionContext(
        val settings: ChannelDescriptor,
        val target: ProductInfo2,
        val parent: ItemBundle?
) {
    /**
     * Joins table entry 0, the channel id, table entry 2 and the serialized target, then closes
     * with a literal '}'.
     */
    fun describe(): String = buildString {
        append(strings[0]).append(settings.channelId).append(strings[2]).append(target.serialize()).append('}')
    }
    
    companion object {

        // Decodes the obfuscated string table, chunk by chunk, from two encoded sources.
        private val strings: Array<String> = run {
            // Each decoded chunk fills the next slot. The loop runs over the first source and
            // then, once, over the second, so the two sources together must yield exactly four
            // chunks.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 16
            var index = -1
            var key = 56
            var lastPart = false
            while (true) {
                index++
                result[count++] = decodeString(key, prepareChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The character right after a chunk holds the next chunk's length as its char
                    // code. The pre-increment at the top of the loop then skips that length
                    // character.
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // Switches to the second source with a new first-chunk length and key. lastPart
                // ensures that the switch happens only once and that the next end of input stops
                // the loop.
                source = ""
                length = source.length
                chunkLength = 2
                index = -1
                key = 115
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepareChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with a fixed mask before the general
                // decoding. Longer chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decodeString(i: Int, cArray: CharArray): String {

                var ix = 0

                while (ix < cArray.size) {
                    // Each char is XORed with the key combined with one of seven masks, which
                    // repeat by position modulo 7.
                    cArray[ix] = (cArray[ix].code xor (i xor when (ix % 7) {
                        0 -> 18
                        1 -> 58
                        2 -> 80
                        3 -> 110
                        4 -> 47
                        5 -> 21
                        else -> 102
                    })).toChar()
                    ix++
                }
                // Interning makes equal decoded strings share one instance.
                val intern = String(cArray).intern()
                return intern

        }
    }
}
