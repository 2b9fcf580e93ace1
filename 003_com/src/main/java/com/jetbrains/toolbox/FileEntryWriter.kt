/*
 * Removes a fixed file from a task. Only when the manager's root settings have an empty label does
 * it also add an entry, whose text comes from a messages table built once in the companion object.
 * The file and manager are fixed at construction, so every call acts on the same file and
 * settings.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileEntryWriter(
    private val file: File,
    private val manager: CertificateTrustManager,
    private val name: String,
) : (Task) -> Unit {
    override operator fun invoke(p1: Task) {
        writeFileEntry(p1)
    }

    fun writeFileEntry(task: Task) {
        // The file is removed on every call, before the label is checked.
        task.removeFile(file)
        if (manager.settings.root.label.isEmpty()) {
            task.addEntry(messages[1])
        }
    }

    companion object {
        /**
         * Reads segments from data. The first segment's length is the starting chunkLength of 2.
         * After each segment, one char gives the next length as its code, and index++ moves past
         * that char before the next substring.
         */
        private val messages: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = 2
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(49, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment gets this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask is chosen by position modulo 7, so positions 0 and 7 share a mask. Each
                // char is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 100
                    2 -> 112
                    3 -> 52
                    4 -> 108
                    5 -> 110
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
