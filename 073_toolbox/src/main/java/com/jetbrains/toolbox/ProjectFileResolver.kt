/*
 * Reads a text file and turns one keyed line from a marked section into a RepoSpec, or gives the
 * shared empty RepoSpec when the file is absent or nothing matches. It is a Function so it can be
 * passed straight to computeIfAbsent. The input string is not used; the file given to the
 * constructor decides the result. The header, key and separator it looks for come from the
 * companion's strings array, which is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.RepoSpec
import java.io.File
import java.util.function.Function
import kotlin.text.Regex

internal class ProjectFileResolver(private val file: File)  : Function<String, RepoSpec> {
    override fun apply(s: String): RepoSpec {
        // A missing file yields the empty spec without any read.
        if(!file.exists()) return RepoSpec.FACTORY.empty


        val lines: List<String> = file.readLines()
        var inSection = false
        val infoLines = lines.iterator()
        while (infoLines.hasNext()){
            val line = infoLines.next()
            // A header line only switches the section on and is skipped, so it is never split or
            // matched.
            if(line.startsWith(strings[2])) {
                inSection = true
                continue
            }
            if(inSection){
                if(line.startsWith("") && !line.startsWith(strings[0]))
                    inSection = false
                // Empty pieces are dropped, so repeated separators do not create blank fields that
                // would shift the key and value.
                val split = line.split( Regex(strings[4]))
                    .filter { it.isNotEmpty() }

                // A line needs at least two fields, and the first must equal the key; with fields
                // [key, value, extra] the result is RepoSpec(value) and later fields are ignored.
                if(split.size <= 1 || split[0] != strings[1]) continue
                return RepoSpec(split[1])
            }
        }
        return RepoSpec.FACTORY.empty;
    }

    companion object {
        // strings are kept encoded and decoded once when the class loads
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Chunks from both blocks fill consecutive slots in order, so the slot count has to
            // match the total number of chunks.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            // every chunk after the first one of a block is prefixed by its length
            for ((block, firstLength, key) in listOf(Triple("", 17, 73), Triple("", 2, 65))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // After each chunk, the next character gives the length of the following
                    // chunk. With a first length of 17, the chunk spans 0 to 17, the character at
                    // 17 gives length n, and the next chunk spans 18 to 18+n.
                    decoded[count++] = decodeChunk(key, prepareChunk(block.substring(pos, pos + length)))
                    pos += length
                    if (pos >= block.length) break
                    length = block[pos].code
                    pos++
                }
            }
            return decoded as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra xor with 0x20 before the keyed step.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x20).toChar()
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 72
                    2 -> 64
                    3 -> 58
                    4 -> 14
                    5 -> 73
                    else -> 32
                }
                // Each character is xored with key xor a mask that repeats every seven positions;
                // for key 73 at position 0 that is 73 xor 105 = 32.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal results share one instance.
            return String(chars).intern()
        }
    }
}
