/*
 * Reads a version for one project file when asked through the Function interface, so callers can
 * use it with computeIfAbsent. apply ignores its argument and returns the default version when the
 * file is missing. Otherwise it looks for a line containing the marker stringTable[4]. On the
 * lines after that marker, it returns the first value paired with the key stringTable[3]. The
 * lookup strings are unpacked once into the companion's table, so the table is ready before any
 * call to apply.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

/**
 * The file is fixed when the object is built, so each path needs its own loader.
 */
internal class FileStateLoader(private val file: File) : Function<String, ProductVersion> {

    override fun apply(s: String): ProductVersion {
        return if(!file.exists()) ProductVersion.Companion.default else {
            var matched = false
            for(line in file.readLines()) {
                // The marker line only opens the section; it is skipped and never parsed for a
                // value.
                if(line.contains(stringTable[4])) {
                    matched = true
                    continue
                }
                if(matched) {
                    val terminatedMatch = line.contains("") && !line.contains(stringTable[0])
                    // The section is closed before the split, so the closing line is still checked
                    // for the key.
                    if(terminatedMatch) matched = false
                    val splits: List<String> = Regex(stringTable[2]).split(line, limit=0).filter { it.isNotEmpty() }
                    // The key must be the first non-empty token and needs a value after it, so a
                    // line with the key but no value is passed over.
                    if(splits.size > 1 && splits[0] == stringTable[3]) {
                        return ProductVersion(splits[1])
                    }
                }
            }
            // Also reached when the key never appears inside a marked section.
            ProductVersion.Companion.default
        }
    }

    companion object {
        // Each segment starts with a chunk of the given length; every later chunk is preceded by a char holding its length
        private fun unpackStrings(vararg segments: Triple<String, Int, Int>): Array<String> {
            val strings = ArrayList<String>()
            for ((data, firstLength, key) in segments) {
                var length = firstLength
                var index = 0
                while (true) {
                    // Example: firstLength 3 and data "abcXdef", where X has code 3, yields "abc"
                    // and then "def".
                    strings.add(decode(key, data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    // A length char of code 0 would add an empty chunk and move on.
                    length = data[index].code
                    index++
                }
            }
            // Entries from all segments go into one array in order, so table indices count across
            // segments.
            return strings.toTypedArray()
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk goes through two XOR steps, this constant first and then the
                // positional mask.
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 58
                    1 -> 48
                    2 -> 1
                    3 -> 1
                    4 -> 21
                    5 -> 67
                    else -> 14
                }
                // Each char is XORed with the key and with a mask chosen by its position modulo 7,
                // so the same key and mask both apply at positions 0 and 7.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private val stringTable: Array<String> = unpackStrings(
            Triple("", 17, 67),
            Triple("", 3, 122)
        )
    }
}
