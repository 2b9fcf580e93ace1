/*
 * Reads digest entries and an expected size directly from a node value; ArchiveVerifier.verifyFile
 * uses it for that path.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ZipEntrySource(private val archive: fR) : ItemSource {

    override val items: List<NamedValue>
        get() {
            return ArchiveUtils.readDigestEntries(archive)
        }

    override val timestamp: Long
        get() {
            val entry = archive.a(lookupKey)
            // The 0 is passed to getLongOr as its default, and checkSize compares the returned
            // value with File.length.
            return JsonHelper.getLongOr(entry, 0)
        }

    private companion object {
        private val lookupKey = decode(96, "")

        /**
         * Each char is XORed with key xor a mask value picked by its index mod 7. A one-char input
         * is first XORed with a fixed value. The result is interned.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x48).toChar()
            val mask = intArrayOf(5, 85, 79, 76, 114, 42, 72)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

}
