/*
 * Records per-app actions. Each public method asks notifier for the store tied to an app's
 * location and records the app there with a label from a decoded string table. The exception is
 * cancel, which releases that location instead. The table has eleven slots, filled by two decoding
 * passes over separate encoded texts, each with its own first segment length and key.
 */
package com.jetbrains.toolbox

class ToolboxActions(private val settings: Storage, private val notifier: AppPaths) {

    fun dispatch(app: InstalledApp) {
        notifier.storeFor(app.getLocation()).record(app, strings[6])
    }

    fun cancel(app: InstalledApp) {
        notifier.release(app.getLocation())
    }

    fun retry(app: InstalledApp) {
        notifier.storeFor(app.getLocation()).record(app, strings[5])
    }

    /**
     * The record goes to target's location, labelled with entry 2 when primary is true, its
     * default, and entry 0 otherwise.
     */
    fun sendTo(source: InstalledApp, target: InstalledApp, primary: Boolean = true) {

        notifier.storeFor(target.getLocation()).record(target, if (primary) strings[2] else strings[0])

    }

    companion object {

        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            val count = decodeInto(result, 0, "", 9, 13)
            // Starts at the index the first pass returned, so its strings land right after the
            // first pass's strings.
            decodeInto(result, count, "", 13, 102)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Segments are length-prefixed: the first length is given, each later one is the char after a segment
        private fun decodeInto(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                target[count++] = decode(key, unmask(encoded.substring(pos, pos + length)))
                pos += length
                if (pos >= encoded.length) {
                    // Returning the next free index is what lets a later pass append after this
                    // one.
                    return count
                }
                length = encoded[pos].code
            }
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only one-char segments are XORed with 0x4f; longer ones are returned as split.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 86
                    1 -> 120
                    2 -> 3
                    3 -> 99
                    4 -> 83
                    5 -> 1
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
