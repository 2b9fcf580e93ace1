/*
 * Acts as a function on a config file: when the directory path is blank it removes four entries,
 * and otherwise it stores under four keys the contents of four files found under that directory.
 * The keys and file suffixes come from the companion's decodedStrings table. That table is built
 * once, when the class loads, by splitting packed text into length-prefixed pieces and
 * XOR-decoding each piece. invoke only reads entries from the table by index.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Fills four entries of a config file from files under [basePath], or removes them when the path is blank.
 * @param basePath the directory the entry files are read from
 */
class ConfigPathWriter(private val basePath: String?) : ((ConfigFile) -> Unit) {
    override fun invoke(file: ConfigFile) {
        val home = Environment.home()
        // A null path or a whitespace-only path becomes the empty string, which selects the
        // removal branch below.
        val trimmed: String = basePath?.trim()?.removeSuffix("") ?: ""
        if (trimmed.isEmpty()) {
            file.remove(decodedStrings[3])
            file.remove(decodedStrings[5])
            file.remove(decodedStrings[8])
            file.remove(decodedStrings[6])
            // When the path is blank, the method stops here only if Environment.home() returned
            // non-null; otherwise it goes on to the put calls with an empty prefix.
            if (home != null) {
                return
            }
        }
        // Each file path is the trimmed directory text with a table suffix appended directly, so
        // this code adds no separator between them.
        file.put(decodedStrings[11], VmOptionsUpdater.readFile(File(trimmed + decodedStrings[4])))
        file.put(decodedStrings[1], VmOptionsUpdater.readFile(File(trimmed + decodedStrings[7])))
        file.put(decodedStrings[0], VmOptionsUpdater.readFile(File(trimmed + decodedStrings[9])))
        file.put(decodedStrings[13], VmOptionsUpdater.readFile(File(trimmed + decodedStrings[2])))
    }

    companion object {
        /**
         * The indices used above run from 0 to 13; the two unpack calls append in order, so the
         * first call's entries come first.
         */
        val decodedStrings: Array<String> = ArrayList<String>(14).also {
            unpack("", 17, 39, it)
            unpack("", 6, 34, it)
        }.toTypedArray()

        /** Splits [packed] into length-prefixed entries and decodes each with [key]. */
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var index = 0
            // The caller gives the first piece's length; each later piece is preceded by one char
            // whose code is its length. For example, after a 17-char first piece, the char at
            // index 17 gives the next length and reading resumes at 18.
            while (true) {
                into.add(decode(key, packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return
                }
                length = packed[index].code
                index++
            }
        }

        /** Reverses the XOR encoding of one stored string. */
        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            for (i in chars.indices) {
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions, so position 8 uses 71 because 8 % 7 is 1.
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 71
                    2 -> 94
                    3 -> 64
                    4 -> 109
                    5 -> 55
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share a single instance.
            return String(chars).intern()
        }
    }
}
