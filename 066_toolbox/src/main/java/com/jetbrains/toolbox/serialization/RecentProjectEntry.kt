/*
 * Holds one recent project's seven values and writes them out one field at a time through its
 * companion. When the class loads, the companion fills a private string table by running XOR
 * decoding over packed text in two blocks. writeSelf hands each property to output.a along with
 * serialDesc and a fixed position from 0 to 6. The vcsInfo list is wrapped in an Hj built from
 * StatusItemSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj

@Gq
data class RecentProjectEntry(
    val name: String,
    @Gp("full_path") val fullPath: String,
    @Gp("is_favorite") val favorite: Boolean,
    @Gp("display_path") val displayPath: String,
    @Gp("last_modified") val lastModified: Long,
    @Gp("vcs_info") val vcsInfo: List<StatusItem>,
    @Gp("icon_url") val iconUrl: String
) {
    companion object {
        private lateinit var strings: Array<String>
        
        init {
            // The packed table is read in two blocks, each with its own chunk length and key.
            val table = arrayOfNulls<String>(22)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // Each block starts with a fixed first chunk length: 4 here, and 11 for the second
            // block. After that, each chunk's length is read from the character just after the
            // previous chunk.
            var chunkLength = '\u0004'.code
            var key = 31
            var index = -1
            var secondBlock = false
            chooseString@ while (true) {
                // index starts at -1, so this increment lands on the first character. After a
                // chunk, index points at the length character, and the next increment steps past
                // it.
                index++
                table[count++] = decode(key, packed.substring(index, index + chunkLength).toCharArray())
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue@chooseString
                }
                // The first time a block runs out, packed, its length, the chunk length, the key
                // and index are reset for the second block. Running out a second time ends the
                // loop.
                if (secondBlock) {
                    break@chooseString
                }
                secondBlock = true
                packed = ""
                packedLength = "".length
                chunkLength = '\u000b'.code
                key = 114
                index = -1
            }
            strings = table as Array<String>
        }
        private fun decode(key: Int, xorEncodedString: CharArray): String{
            if (xorEncodedString.size < 2) {
                // A one-character chunk gets an extra XOR with 0x9 before the main pass.
                xorEncodedString[0] = (xorEncodedString[0].toInt() xor 0x9).toChar()
            }
            xorEncodedString.forEachIndexed { index, char ->
                val keyChar = when (index % 7) {
                    0 -> { 'K' }
                    1 -> { '\n' }
                    2 -> { '\u001E' }
                    3 -> { '\u007F' }
                    4 -> { 'E' }
                    5 -> { '[' }
                    else -> { '\t' }
                }
                xorEncodedString[index] = (char.toInt().xor(key) xor keyChar.toInt()).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return xorEncodedString.concatToString().intern()

        }

        @JvmStatic
        fun writeSelf(self: RecentProjectEntry, output: Hb, serialDesc: GB) {
            // The position passed with each value follows the constructor order, from name at 0 to
            // iconUrl at 6.
            output.a(serialDesc, 0, self.name)
            output.a(serialDesc, 1, self.fullPath);
            output.a(serialDesc, 2, self.favorite);
            output.a(serialDesc, 3, self.displayPath);
            output.a(serialDesc, 4, self.lastModified);
            output.a(serialDesc, 5, Hj(StatusItemSerializer), self.vcsInfo);
            output.a(serialDesc, 6, self.iconUrl);
        }
    }
}
