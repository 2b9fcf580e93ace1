/*
 * Reports the installed product name and version by reading the first of three fixed paths that
 * exists and pulling both values out with regular expressions. The paths and patterns come from a
 * twelve-entry table, unpacked once at initialization from two length-prefixed blobs through
 * toCharsFlipped and decode. If no file exists, or every readable file fails, StringPair.EMPTY is
 * returned.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Reads product name and version from the first existing file of a fixed set
 */
private object ProductVersionFinder : () -> StringPair {
    // strings are stored as length-prefixed chunks of two encoded blobs
    private val strings: Array<String> = Array(12) { "" }.also { table ->
        var nextString = 0
        for ((blob, firstLength, key) in listOf(Triple("", 15, 111), Triple("", 14, 85))) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                table[nextString++] = decode(key, toCharsFlipped(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
            }
        }
    }

    override operator fun invoke(): StringPair {
        // Each path is paired with its product pattern (first) and its version pattern (second),
        // and the order of the pairs sets their priority.
        val files = arrayOf(
                strings[0] to StringPair(strings[4], strings[5]),
                strings[2] to StringPair(strings[10], strings[8]),
                strings[1] to StringPair(strings[7], strings[6])
        )
        files.forEach { (path, namePattern) ->
            with(File(path)) {
                if (exists()) {
                    // A read or regex failure is swallowed, so the next path is tried.
                    try {
                        val fileText = readText()
                        // Only the first capture group counts, and takeIf guards against patterns
                        // or matches without one. A missing product falls back to a table entry,
                        // while a missing version becomes an empty string.
                        val product = namePattern.first.toRegex().find(fileText)
                                ?.groupValues?.takeIf { it.size > 1 }?.get(1) ?: strings[9]
                        val version = namePattern.second.toRegex().find(fileText)
                                ?.groupValues?.takeIf { it.size > 1 }?.get(1) ?: ""
                        
                        Logger.info("${strings[3]}$path${strings[11]}$product $version")
                        return StringPair(product, version)
                    } catch (e: Throwable) {
                        //ignore
                    }
                }
            }
        }
        
        return StringPair.EMPTY
    }

    private fun toCharsFlipped(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-character chunk gets an extra xor with 0x40 before the positional mask is applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x40).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 96
                1 -> 3
                2 -> 117
                3 -> 45
                4 -> 87
                5 -> 105
                else -> 64
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    
}
