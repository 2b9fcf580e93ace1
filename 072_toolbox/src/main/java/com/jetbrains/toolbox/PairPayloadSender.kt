/*
 * Builds a callback that takes a ReleaseInfo2 and an fR and records one object on the router. That
 * object has two entries, the copyNode() result of the release info and the fR value, each under
 * its own decoded key. The four-slot string table is filled from two packed blocks. The loop first
 * drains a block with key 71 and an initial chunk length of 36, then switches to a second block
 * with key 55 and an initial length of 27 before stopping. Both blocks use the same prepareKey and
 * positional mask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class PairPayloadSender(commandRouter: CommandRouter) : (Pair<ReleaseInfo2, fR>) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(pair: Pair<ReleaseInfo2, fR>) {
        val artifact = pair.first
        val builder = pair.second
        val resultKey = strings[2]
        val artifactKey = strings[1]
        // The payload holds the copyNode() result, not the incoming artifact. strings[1] and
        // strings[3] name the two entries, and strings[2] is the key under which the whole payload
        // is recorded.
        val deepCopy = artifact.copyNode()
        val payload = objectOf(artifactKey to deepCopy, strings[3] to builder)
        addResultStatic(this.commandRouter, resultKey, payload)
    }

    private companion object {
        // Two packed blocks, decoded with different keys; every chunk after the first
        // of a block is preceded by its length as a char
        @Suppress("UNCHECKED_CAST")
        val strings = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 36
            var offset = -1
            var key = 71
            // This flag makes the block switch happen once; without it the loop would reload the
            // second block every time it ran out.
            var inSecondBlock = false
            while (true) {
                offset++
                result[count++] = decodeString(key, prepareKey(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // While the current block has text left, the char at offset is the next chunk
                // length. The first time a block runs out, the loop switches blocks and resets
                // offset to -1, so the next pass starts at 0. The second time, the loop ends.
                if (offset < length) {
                    chunkLength = packed[offset].code
                } else if (!inSecondBlock) {
                    inSecondBlock = true
                    packed = ""
                    length = packed.length
                    chunkLength = 27
                    offset = -1
                    key = 55
                } else {
                    break
                }
            }
            result as Array<String>
        }
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(26)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            0 -> 54
                            1 -> 49
                            2 -> 47
                            3 -> 87
                            4 -> 39
                            5 -> 120
                            else -> 26
                        }.toInt())
                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
