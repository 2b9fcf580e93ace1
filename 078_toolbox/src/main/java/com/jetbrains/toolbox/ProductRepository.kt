/*
 * Stores each installation's fR as a text file under the installation's canonical path, read
 * through ConfigFileStore and written as ConfigCodec text. saveEntry writes only when the encoded
 * text differs from what is on disk, and only then hands the installation to entries, whose
 * readable side getEntries exposes. Installations marked as detected are never written. Message
 * texts come from a private string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

class ProductRepository : InstallRequest() {

    override fun loadEntry(installation: ChannelInstallation): fR? {
        // Any Throwable from reading is caught and turned into null, with its message appended to
        // two table strings and passed to W7.i.c.
        return try {
            ConfigFileStore.readFile(fileFor(installation))
        } catch (e: Throwable) {
            W7.i.c(strings11[11] + strings11[5] + e.message)
            null
        }
    }

    override fun saveEntry(installation: ChannelInstallation, config: fR) {
        // A detected installation returns early, so its file is neither compared nor written, and
        // entries receives nothing.
        if (installation.isDetected) {
            W7.i.d(strings11[2])
            return
        }

        val file = fileFor(installation)
        // When no file exists, existing takes a table string instead of file text; if the encoded
        // text equals existing, nothing is written or dispatched.
        val existing = if (file.exists()) file.readText() else strings11[10]
        val encoded = ConfigCodec.encodeToString(config)

        if (existing != encoded) {
            try {
                file.writeText(encoded)
                W7.i.b(strings11[7] + file.canonicalPath)
                W7.i.b(strings11[6] + existing + strings11[4] + encoded + strings11[0])
                // dispatch runs only after writeText and both W7.i.b calls have returned normally;
                // a Throwable from any of them skips it and goes to the catch.
                entries.dispatch(installation)
            } catch (e: Throwable) {
                W7.i.d(e, strings11[8])
            }
        }
    }

    /**
     * Exposes only the readable side of entries; dispatching stays inside saveEntry.
     */
    fun getEntries(): ReadableSignal<ChannelInstallation> = entries.flow

    private val entries = Signal<ChannelInstallation>()

    /**
     * The file name comes from the table, so every installation uses the same name inside its own
     * directory.
     */
    private fun fileFor(installation: ChannelInstallation): File =
        File(installation.canonicalPath, strings11[1])

    companion object {
        private val strings11: Array<String> = buildStrings11()

        private fun toMutableChars2(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            // A single-character string is XORed with 115; longer strings are left for
            // decodeString11.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 115).toChar()
            }
            return chars
        }

        private fun decodeString11(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks cycle through seven values by index modulo 7, each XORed with key, which
                // is 70 for the first block and 109 for the second.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 18
                    1 -> 10
                    2 -> 24
                    3 -> 12
                    4 -> 30
                    5 -> 79
                    else -> 115
                })).toChar()
            }
            return String(chars).intern()
        }

        // Two encoded blocks, each a run of chunks where every chunk after the first is prefixed by its length
        private fun buildStrings11(): Array<String> {
            val result: Array<String?> = arrayOfNulls<String>(13)
            var idx = 0
            var encoded = ""
            var length = encoded.length
            var chunkSize = 16
            var key = 70
            var i = -1
            var secondBlock = false

            while (true) {
                i++
                result[idx++] = decodeString11(key, toMutableChars2(encoded.substring(i, i + chunkSize)))
                i += chunkSize
                if (i < length) {
                    chunkSize = encoded[i].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                chunkSize = 32
                key = 109
                i = -1
            }
            // Every one of the 13 slots must have been filled, since a remaining null fails the
            // cast to String.
            return result.map { it as String }.toTypedArray()
        }
    }
}
