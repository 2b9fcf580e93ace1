/*
 * Fills a SettingsStore from a batch of entries. The label is set as the download directory first.
 * Then each entry's nested object, found through ItemProperties.asObject, gives two text values
 * that are added to the store's list along with true and the same label. Entries whose nested
 * object ItemProperties.isEmpty reports as empty are skipped. The lookup keys come from a
 * four-slot companion table that unpack and decode fill once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR

/**
 * Applies the label to the store, then adds every entry whose nested object is present.
 */
internal class EntryWriter(
    private val manager: UpdateManager,
    private val label: String,
    private val entries: fQ,
) : Function1<SettingsStore, kotlin.Unit> {
    override fun invoke(store: SettingsStore) {
        // When AppItem.state is null, the loop stops after its first entry, whether or not that
        // entry was added.
        val checksum = AppItem.state
        store.setDownloadDir(label)
        for (item in entries) {
            val res: fR = ItemProperties.asObject(item)
            val progress: fR = ItemProperties.asObject(res.a(strings[3]))
            if (!ItemProperties.isEmpty(progress)) {
                store.addToList(
                    ItemProperties.asText(progress.a(strings[1])),
                    ItemProperties.asText(progress.a(strings[0])),
                    true,
                    label,
                )
            }
            if (checksum == null) {
                break
            }
        }
    }

    companion object {
        /**
         * Two unpack runs share the table. The first starts at slot 0 with a first chunk length of
         * 14 and key 67. The second resumes at the slot count the first returns, with length 12
         * and key 36.
         */
        private val strings: Array<String?> = arrayOfNulls<String>(4).also {
            val next = unpack(it, 0, "", '\u000e'.code, 67)
            unpack(it, next, "", '\u000c'.code, 36)
        }

        // Splits the packed text into chunks, each preceded by its length, and decodes them into the table.
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            // Starting at -1 lets the increment skip each length character. For example, size 3
            // reads chars 0 to 2, the next size comes from char 3, and the next chunk starts at 4.
            var index = -1
            while (true) {
                index++
                table[count++] = decode(key, mask(packed.substring(index, index + size)))
                index += size
                if (index >= packed.length) {
                    break
                }
                size = packed[index].code
            }
            return count
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk is XORed with 0x51 here and then again in decode. Longer
            // chunks reach decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 positions, so position 8 uses the salt for position 1.
                val salt = when (i % 7) {
                    0 -> 78
                    1 -> 47
                    2 -> 9
                    3 -> 123
                    4 -> 43
                    5 -> 75
                    else -> 81
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
