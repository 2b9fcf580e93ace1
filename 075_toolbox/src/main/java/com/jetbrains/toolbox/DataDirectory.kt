/*
 * Computes the data directory once, when the object is initialized, from path parts decoded in two
 * passes. On a Mac it descends four levels below the home directory. On other systems it is a
 * single child of the cache root.
 */
package com.jetbrains.toolbox

import java.io.File

object DataDirectory {
    // Decodes the path parts in two passes, each with its own source and key.
    @JvmStatic
    val dataDir: File = run {
        val strings = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunkLength = '\u0004'
        var pos = -1
        var key = 49
        var secondPart = false
        // Uses the same chunk scheme as CandidateFactory. The first pass reads length-4 chunks
        // with key 49, and the second restarts with length 7 and key 127.
        while (true) {
            pos++
            strings[count++] = decode(key, toCharArray(encoded.substring(pos, pos + chunkLength.code)))
            pos += chunkLength.code
            if (pos < length) {
                chunkLength = encoded[pos]
            } else if (!secondPart) {
                encoded = ""
                length = "".length
                chunkLength = '\u0007'
                pos = -1
                key = 127
                secondPart = true
            } else {
                break
            }
        }
        if (Settings2.isMac()) {
            // The parts are joined in table order 2, 1, 4, 3, so table order differs from path
            // order.
            var dir = FileUtils.resolveChild(AppPaths.getHomeDir(), strings[2] as String)
            dir = FileUtils.resolveChild(dir, strings[1] as String)
            dir = FileUtils.resolveChild(dir, strings[4] as String)
            FileUtils.resolveChild(dir, strings[3] as String)
        } else
            FileUtils.resolveChild(AppPaths.getCacheRoot(), strings[0] as String)
    }

    private fun toCharArray(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        val length = chars.size
        var index = 0
        while (length > index) {
            val ci = index % 7
            // The mask value repeats every seven chars, so index 9 uses the same value as index 2
            // (84), xored with the key.
            chars[index] = (chars[index].code xor (key xor if (ci == 0) 14
            else if (ci == 1) 11
            else if (ci == 2) 84
            else if (ci == 3) 82
            else if (ci == 4) 92
            else if (ci == 5) 3
                    else 5)).toChar()
            ++index
        }
        return String(chars).intern()
    }
}
