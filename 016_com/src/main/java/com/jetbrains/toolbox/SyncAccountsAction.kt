/*
 * Rewrites an id list in a node without the manager's own id. The source array is the table[1]
 * member of the object at table[3], and the filtered result is written under table[2] of the
 * object at table[0]. When InstalledApp.getStrings() is non-null, the loop stops after the first
 * kept item. Keys come from a five-slot table that the companion builds once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class SyncAccountsAction(
    private val manager: UpdateEntry,
) : (fR) -> Unit {
    override fun invoke(node: fR) {
        syncAccounts(node)
    }

    fun syncAccounts(node: fR) {
        val flags: Array<String>? = InstalledApp.getStrings()
        val table = strings

        val items = asArray(asObject(node.a(table[3])).a(table[1]))
        // An empty source leaves the target object unchanged, so an empty list is never written.
        if (isEmptyNode(items)) {
            return
        }

        val target = asObject(node.a(table[0]))
        val updated = ArrayList<Any?>()
        for (item in items) {
            // Every item equal to the id is skipped, duplicates included. For example,
            // ["x","m","y"] with id "m" becomes ["x","y"], or only ["x"] when flags is non-null.
            if (getString(item) == manager.getInfo().getId()) {
                continue
            }
            updated.add(item)
            // With the flag set only the first remaining entry is kept.
            if (flags != null) {
                break
            }
        }

        // The target key is overwritten with a new array even when no item was removed.
        target.a(table[2], toJsonArray(updated))
    }

    companion object {
        // Decodes the packed string table.
        private val strings: Array<String> = run {
            // Two unpack calls share the table: the second starts at the index returned by the
            // first.
            val decoded = arrayOfNulls<String>(5)
            val next = unpack("", 6, 89, decoded, 0)
            unpack("", 6, 32, decoded, next)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = decode(key, toMaskedChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char segments get this extra XOR with 0x17.
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The mask per char is key xor salt, with the salt repeating every 7 positions; with
            // key 89 at index 0 it is 89 xor 45 = 116.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 45
                    1 -> 75
                    2 -> 54
                    3 -> 35
                    4 -> 50
                    5 -> 71
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
