/*
 * Pairs a local file with the PatchApplier2 that holds its context, and exposes both as an
 * ImageFeedItem. The model is read once from the applier's context when the object is built, so
 * replacing outer.context later does not change model. A companion string table supplies the fixed
 * text used by toString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File

class LocatedItem(private val outer: PatchApplier2, override val localFile: File) : ImageFeedItem {
    override val model: Defaults2 = outer.context.model

    override fun toString(): String {
        // The text interleaves table entries 0, 2 and 1 with the applier's context, target
        // directory and patch files, in that order, and it ends with a closing parenthesis.
        return "${strings[0]}${outer.context}${strings[2]}${outer.targetDir}${strings[1]}${outer.patchFiles})"
    }

    companion object {
        private val strings: Array<String>


        init {
            // Decodes the obfuscated string table
            val decoded: Array<String> = Array(3) { "" }
            var index: Int = 0
            val encoded: String = ""
            val length: Int = encoded.length
            // Runs are length-prefixed. The first run is 27 characters long and starts at index 0;
            // the next run's length is read at index 27, and that run begins at 28. A
            // one-character run gets an extra XOR with 70.
            var chunkLength: Char = '\u001b'
            var offset: Int = -1
            while (true) {
                offset++
                val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor 70).toChar()
                for (position in chars.indices) {
                    val current = chars[position]
                    chars[position] = (current.code xor (64 xor
                            when (position % 7) {
                                0 -> 8
                                1 -> 42
                                2 -> 13
                                3 -> 113
                                4 -> 71
                                5 -> 100
                                else -> 70
                            })).toChar()
                }
                decoded[index++] = String(chars).intern()
                offset += chunkLength.code
                if (offset >= length) break
                chunkLength = encoded[offset]
            }
            strings = decoded
        }
    }
}
