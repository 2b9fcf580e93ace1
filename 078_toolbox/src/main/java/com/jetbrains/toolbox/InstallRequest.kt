/*
 * Provides a base for reading and writing an fR per ChannelInstallation: subclasses supply
 * loadEntry and saveEntry, and the shared methods either route a Checks through its location or
 * run a load, change and save cycle. The companion holds one ValueReader shared by all callers,
 * plus a private string table built once when the companion is first initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

abstract class InstallRequest {

    abstract fun loadEntry(installation: ChannelInstallation): fR?
    abstract fun saveEntry(installation: ChannelInstallation, config: fR)

    /**
     * Both Checks variants only forward checks.location, so they behave exactly as the subclass's
     * loadEntry and saveEntry do.
     */
    fun loadEntryFor(checks: Checks): fR? = loadEntry(checks.location)

    fun saveEntryFor(checks: Checks, config: fR) {
        saveEntry(checks.location, config)
    }

    /**
     * The consumer changes the loaded fR in place, and that same object is then saved back; when
     * loadEntry returns null, neither the consumer nor saveEntry runs.
     */
    fun consumeEntry(installation: ChannelInstallation, consumer: (fR) -> Unit) {
        loadEntry(installation)?.let {
            consumer(it)
            saveEntry(installation, it)
        }
    }

    companion object {
        @JvmField
        val reader = ValueReader()

        private val strings: Array<String> = buildStrings()

        /**
         * Only a one-character string is changed here, its character XORed with 1; longer strings
         * pass through unchanged.
         */
        private fun toMutableChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with key combined with a mask chosen by position modulo
                // 7, so positions 0 and 7 share mask 100; with key 29, position 0 uses 29 xor 100
                // = 121.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 100
                    1 -> 44
                    2 -> 106
                    3 -> 4
                    4 -> 8
                    5 -> 67
                    else -> 1
                })).toChar()
            }
            return String(chars).intern()
        }

        // Two encoded blocks, each a run of chunks where every chunk after the first is prefixed by its length
        private fun buildStrings(): Array<String> {
            val result: Array<String?> = arrayOfNulls<String>(5)
            var idx = 0
            var encoded = ""
            var length = encoded.length
            var chunkSize = 4
            var key = 29
            var i = -1
            var secondBlock = false

            while (true) {
                i++
                result[idx++] = decodeString(key, toMutableChars(encoded.substring(i, i + chunkSize)))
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
                chunkSize = 4
                key = 63
                i = -1
            }
            // Every slot must have been filled, since a remaining null fails the cast to String.
            return result.map { it as String }.toTypedArray()
        }
    }
}
