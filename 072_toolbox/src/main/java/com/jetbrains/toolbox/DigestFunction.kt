/*
 * Makes a text key from a digest of a string, in the form java.util.function.Function expects so
 * it can be passed straight to computeIfAbsent. apply hashes the string given to the constructor,
 * not its own argument, and puts a fixed prefix from the string table before the digest text. The
 * algorithm name and the prefix both come from the companion's table, which is built once when the
 * class loads.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function
import kotlin.text.BV

internal class DigestFunction(val prefix: String) : Function<String, String> {
    override fun apply(url: String): String {
        // A new MessageDigest is made on every call, so calls running at the same time share no
        // digest state.
        val md = MessageDigest.getInstance(strings[1])
        // The url argument is ignored; only prefix is hashed, so one instance gives the same
        // result for any input.
        md.update(prefix.toByteArray(BV.a))
        return strings[2] + FileUtils.bytesToText(md.digest())
    }

    companion object {
        // Strings are kept scrambled in packed blocks and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            // each block: packed text, length of its first entry, block key
            for ((packed, firstLength, blockKey) in listOf(Triple("", 53, 79), Triple("", 44, 54))) {
                // The counter runs on across both blocks, so the second block fills the table from
                // where the first stopped; five slots in all.
                var entryLength = firstLength
                var position = -1
                while (true) {
                    position++
                    result[index++] = unscramble(blockKey, unmaskSingle(packed.substring(position, position + entryLength)))
                    position += entryLength
                    if (position >= packed.length) break
                    // The char just past an entry gives the next entry's length, and the next pass
                    // skips over that char.
                    entryLength = packed[position].toInt()
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4b).toChar()
            }
            return chars
        }

        private fun unscramble(blockKey: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 62
                    1 -> 54
                    2 -> 82
                    3 -> 122
                    4 -> 2
                    5 -> 89
                    else -> 75
                }
                // With blockKey 79 at position 0 the mask is 62, so the char is XORed with 79 xor
                // 62, which is 113; position 7 uses mask 62 again.
                chars[position] = (chars[position].toInt() xor (blockKey xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
