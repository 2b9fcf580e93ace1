/*
 * Removes a channel's directory on disk when its canonical path exists, is a directory and lists
 * at least one entry. The directory itself, not each child, is handed to FileUtils.deleteFile. The
 * companion builds a message string once, at class initialization, by running a literal through
 * decodeChars and then decodeString.
 */
package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner private constructor() {


    fun deleteContents(location: ChannelLocation) {
        val directory = File(location.canonicalDirectory)

        if (directory.exists() && directory.isDirectory) {
            val children = directory.list()

            // File.list returns null on an I/O error, so an unreadable directory is left alone,
            // and so is an empty one.
            if (children != null && children.size != 0)
                FileUtils.deleteFile(directory)
        }
    }

    companion object {

        private val nullCheckMessage: String


        init {
            val delegate = ""

            // decodeChars runs first, so its single-character adjustment happens before the
            // positional xor pass.
            nullCheckMessage = decodeString(94, decodeChars(delegate))
        }

        // Single-character literals get an extra xor before the main decoding pass.
        private fun decodeChars(delegate: String): CharArray {
            val charArray = delegate.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 58).toChar()
                return charArray
            } else {
                return charArray
            }
        }

        // Xors each character with the given key and a key fragment chosen by position.
        private fun decodeString(key: Int, delegate: CharArray): String {
            var length = delegate.size
            var i: Int
            i = 0
            while (length > i) {
                val charKey = delegate[i]
                val keyFragment: Int
                when (i % 7) {
                    0 -> keyFragment = 41
                    1 -> keyFragment = 101
                    2 -> keyFragment = 14
                    3 -> keyFragment = 115
                    4 -> keyFragment = 72
                    5 -> keyFragment = 104
                    else -> keyFragment = 58
                }
                // At position 0 the mask is 41 xor 94 = 119, so the stored char is the input char
                // xor 119. Applying the same mask twice restores the input.
                delegate[i] = (charKey.toInt() xor (keyFragment xor key)).toChar()
                i++
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return java.lang.String(delegate).intern()
        }
    }
}
