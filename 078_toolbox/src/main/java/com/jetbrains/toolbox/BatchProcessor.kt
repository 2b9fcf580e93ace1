/*
 * Installs each item in turn unless File(item.path) equals one of the given files. One failing
 * item does not stop the rest: each Throwable is kept, and after the loop they are all handed to
 * ErrorReporter2.throwCollected. Message text comes from a table that buildStrings builds once
 * from packed chunks passed through unmask and xor.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class BatchProcessor(private val items: List<Checks>, private val files: List<File>, private val callback: (Checks) -> Unit, private val context: ExecutionContext) {

    fun runAll() {
        val errors = mutableListOf<Throwable>()
        loop@ for(item in items) {
            // This uses File.equals, which compares path names, so the same file spelled another
            // way is not skipped.
            if(files.contains(File(item.path))) {
                W7.i.b(strings[4] + item.handle.state + strings[3])
                continue@loop
            }
            W7.i.b(strings[0] + item)
            try {
                // The lambda captures the current item, so the callback gets this item.
                Installer(item, { callback(item) }, context).install()
            } catch(e: Throwable) {
                W7.i.c(strings[1] + item.path + e.message)
                errors.add(e)
            }
        }
        // This runs only after every item has been tried, and it returns normally when nothing
        // failed.
        if (errors.isNotEmpty()) ErrorReporter2.throwCollected(errors)
    }

    companion object {
        /**
         * Built once when the class is initialized and shared by every instance.
         */
        private val strings = buildStrings()
    }
}

// Decodes the obfuscated string table: two packed sources, each a run of length-prefixed chunks.
private fun buildStrings(): Array<String> {
    val strings = arrayOfNulls<String>(8)
    var k = 0
    // The chunk after each length character is read, then the next length character follows it;
    // once the first source ends, the second is read with its own start length and mask.
    var key = ""
    var j = key.length
    var xorOffset = 13
    var maskOffset = 52
    var secondPart = false
    var i = -1

    while(true) {
        i++
        strings[k++] = xor(unmask(key.substring(i, i + xorOffset)), maskOffset)
        i += xorOffset
        if(i < j) {
            xorOffset = key[i].toInt()
        } else if(!secondPart) {
            secondPart = true
            key = ""
            j = key.length
            xorOffset = 5
            maskOffset = 49
            i = -1
        } else {
            break
        }
    }

    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

/**
 * Only strings shorter than two characters are changed here, by XORing their single character with
 * 0x71.
 */
private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if(chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x71).toChar()
    }
    return chars
}

private fun xor(chars: CharArray, secondaryKeyFraction: Int): String {
    for (index in chars.indices) {
        val primaryKey = chars[index]
        // The key repeats every seven characters; for example, at index 9 (9 % 7 = 2) the value is
        // 65, so kf = 52 xor 65 = 117.
        val secondaryKey = when (index % 7) {
            0 -> 111
            1 -> 36
            2 -> 65
            3 -> 92
            4 -> 60
            5 -> 20
            else -> 113
        }
        val kf = secondaryKeyFraction xor secondaryKey
        chars[index] = (primaryKey.toInt() xor kf).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
