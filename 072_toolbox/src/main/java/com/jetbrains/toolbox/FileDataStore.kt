/*
 * Keeps each location's node in a file inside that location's canonical directory, reading it
 * through TreeFileStore and writing the text from ProtoCodec.serialize. A write happens only when
 * the serialized text differs from the file's current content, and each successful write notifies
 * the cache's listeners with the changed location. Detected locations are never written, and load
 * failures are logged and reported as null. Log text comes from the companion's table, built by
 * the same chunk-and-mask scheme with its own constants.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W9
import java.io.File

class FileDataStore : DataStore() {
    /**
     * Holds no node data; it only delivers change notifications, exposed through getCache.
     */
    private val cache = ListenerRegistry<ChannelLocation>()

    override fun load(location: ChannelLocation): fR? = try {
        TreeFileStore.load(resolveFile(location))
    } catch (th: Throwable) {
        W9.c("${strings[12]}${strings[1]}${th.message}")
        null
    }

    override fun store(location: ChannelLocation, node: fR) {
        when {
            // For detected locations, store only logs and leaves the file untouched.
            location.isDetected -> W9.d(strings[6])
            else -> {
                val file = resolveFile(location)
                // A missing file is compared against a fixed table entry instead of being read.
                val oldValue = if (file.exists()) file.readText() else strings[0]
                val newValue = ProtoCodec.serialize(node)

                // When the text is unchanged, the write, logs and notification are all skipped, so
                // listeners fire only on real changes.
                if (oldValue != newValue) {
                    try {
                        file.writeText(newValue)
                        W9.b("${strings[11]}${file.canonicalPath}")
                        W9.b("${strings[7]}$oldValue${strings[5]}$newValue${strings[4]}")

                        // This runs only after writeText returns; a failure while writing or
                        // notifying is caught and logged, so it never reaches the caller.
                        cache.notifyListeners(location)
                    } catch (th: Throwable) {
                        W9.d(th, strings[8])
                    }
                }
            }
        }
    }

    fun getCache(): Observable<ChannelLocation> = cache.view
    /**
     * The file name is a fixed table entry, so each location maps to one file.
     */
    private fun resolveFile(location: ChannelLocation) = File(location.getCanonicalDirectory(), strings[9])

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Two blocks fill the 13 slots; the second starts where the first stopped.
            val decoded = arrayOfNulls<String>(13)
            val next = decodeBlock("", 12, 127, decoded, 0)
            decodeBlock("", 20, 88, decoded, next)
            return decoded as Array<String>
        }

        // Each entry is a masked chunk; every chunk after the first is preceded by its length as a character.
        private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = unmask(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
                index++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra xor.
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 23
                    1 -> 118
                    2 -> 119
                    3 -> 119
                    4 -> 109
                    5 -> 78
                    else -> 67
                }
                // Each character is xored with key xor the positional mask; with key 127, position
                // 0 uses 127 xor 23 = 104.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
