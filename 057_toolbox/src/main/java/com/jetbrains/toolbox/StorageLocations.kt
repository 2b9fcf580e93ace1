/*
 * Resolves one storage directory when the object is initialized, using path segments from a string
 * table built just before it. On Mac the path is four nested segments under AppPaths.baseDir, and
 * elsewhere it is one segment under AppPaths.configDir. decodeStrings fills the table by walking
 * chunks of two blobs, adjusting single-character chunks in prepare and XOR-ing every character in
 * decrypt.
 */
package com.jetbrains.toolbox

import java.io.File

object StorageLocations {

    /**
     * This must stay declared above location, because initializers run in order and location reads
     * slots 0 to 4.
     */
    private val strings: Array<String?> = decodeStrings()

    val location: File = run {
        if (Settings.instance.isMac()) {
            AppPaths.baseDir.resolveFile(strings[0]!!)
                .resolveFile(strings[4]!!)
                .resolveFile(strings[1]!!)
                .resolveFile(strings[2]!!)
        } else {
            AppPaths.configDir.resolveFile(strings[3]!!)
        }
    }

    // Rebuilds the string table from two length-prefixed encrypted blobs.
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 7
        var index = -1
        var key = 10
        var lastBlob = false
        while (true) {
            index++
            result[count++] = decrypt(key, prepare(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < blobLength) {
                // The character after each chunk gives the length of the next chunk.
                chunkLength = blob[index].code
                continue
            }
            if (lastBlob) {
                return result
            }
            blob = ""
            blobLength = blob.length
            chunkLength = 4
            index = -1
            key = 102
            lastBlob = true
        }
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only chunks shorter than two characters get this extra XOR before decrypt.
            chars[0] = (chars[0].code xor 0xd).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 87
                1 -> 49
                2 -> 104
                3 -> 102
                4 -> 103
                5 -> 106
                else -> 13
            }
            // Each character is XOR-ed with key xor mask, and the mask repeats every seven
            // positions; with key 10 at position 0 that is 10 xor 87 = 93.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // The result is interned, so equal decoded strings share one instance.
        return String(chars).intern()
    }

}
