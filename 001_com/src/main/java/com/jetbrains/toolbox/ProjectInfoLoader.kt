/*
 * Looks up a repository URL in a text file. The loader is handed to computeIfAbsent and scans the
 * lines of a marked section. It returns the second token of the first line whose first token
 * matches, or VcsRepository.default if none does. The strings it matches against come from a table
 * decoded once per companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.VcsRepository
import java.io.File
import java.util.function.Function

class ProjectInfoLoader internal constructor(val dir: File) : Function<String, VcsRepository> {
    /**
     * The argument is never read, so the result depends only on the contents of dir, and any key
     * yields the same answer for one loader.
     */
    override fun apply(hash: String): VcsRepository {
        if (dir.exists()) {
            var parsingMatchingContext = false
            for (line in dir.readLines()) {
                if (line.startsWith(strings[4])) {
                    parsingMatchingContext = true
                    continue
                }
                if (parsingMatchingContext) {
                    // A line not starting with strings[2] closes the section, but that line is
                    // still tokenised below; only later lines see the cleared flag.
                    if (line.startsWith("") && !line.startsWith(strings[2])) {
                        parsingMatchingContext = false
                    }
                    // Splits on the regex held in strings[1] and drops empty tokens, such as those
                    // produced by leading separators.
                    val matchingContext = ("""${strings[1]}""").toRegex().split(line).filter { it.isNotEmpty() }
                    if (matchingContext.size > 1 && matchingContext[0] == strings[0]) {
                        return VcsRepository(url = matchingContext[1])
                    }
                }
            }
        }
        return VcsRepository.default
    }

    companion object {
        // String table: length-prefixed records packed into two blobs, each decoded with its own key
        private val strings = run {
            val ss = Array(5) { "" }
            var i = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf('\u0003'.code, '\u0002'.code)
            val keys = intArrayOf(86, 100)
            for (part in blobs.indices) {
                val s = blobs[part]
                var c = firstLengths[part]
                var pos = 0
                while (true) {
                    ss[i++] = decode(keys[part], prepareChars(s.substring(pos, pos + c)))
                    pos += c
                    if (pos >= s.length) {
                        break
                    }
                    c = s[pos].code
                    pos++
                }
            }
            ss
        }

        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x3f).toChar()
            }
            return cs
        }

        /**
         * Each char is XORed with key xor a mask chosen by index mod 7, so index 7 reuses index
         * 0's mask; the decoded string is interned.
         */
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 33
                    1 -> 70
                    2 -> 3
                    3 -> 96
                    4 -> 79
                    5 -> 54
                    else -> 63
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
