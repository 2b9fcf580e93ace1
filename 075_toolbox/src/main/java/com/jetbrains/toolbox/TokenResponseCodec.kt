/*
 * Moves data between cache entries, item ids and fR values built with JsonHelper.objectOf and
 * filled through result.a calls. An item's fields go under one key, and an ItemId is read from a
 * key and kept only if valid. A result is built from an EntryPair with either its detail fields or
 * the bare id value. Keys come from a strings table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

public class TokenResponseCodec private constructor() {
    public fun writeTokenFields(item: CacheEntry?, result: fR) {
        // A null item leaves result untouched.
        if (item != null) {
            result.a(
                strings[0],
                JsonHelper.objectOf(
                    strings[4] to true,
                    strings[9] to item.id,
                    strings[13] to item.name,
                    strings[2] to item.isEnabled
                )
            )
        }
    }

    public fun createForRoot(result: fR): ItemId? {
        val itemId = ItemId(JsonHelper.fromNode(result.a(strings[7])))
        // An id whose isValid is false comes back as null, so callers get either a valid ItemId or
        // nothing.
        return if (!itemId.isValid) null else itemId
    }

    public fun readToken(id: ItemId): fR = JsonHelper.objectOf()

    public fun createEmpty(item: AppItem): fR = readToken(item.itemId)

    public fun buildResult(entry: EntryPair): fR {
        val itemId = entry.itemId
        val result = readToken(itemId)
        val details = entry.details
        // With details, the name, true and the item count go into the result; three items give 3.
        // The method then returns before the id branch.
        if (details != null) {
            result.a(strings[12], details.name)
            result.a(strings[5], true)
            result.a(strings[15], details.items.size)
            return result
        }
        // Without details, only the raw id value and false are written.
        result.a(strings[6], itemId.value)
        result.a(strings[14], false)
        return result
    }

    private companion object {
        private val strings: Array<String> = arrayOfNulls<String>(16).also { table ->
            val next = unpack(table, 0, "", 8, 23)
            // The second run fills slots from where the first stopped, within the 16-slot table.
            unpack(table, next, "", 9, 121)
        }.let {
            @Suppress("UNCHECKED_CAST")
            it as Array<String>
        }

        /**
         * Decodes a run of packed strings into [target] starting at [start]; each entry after the
         * first is preceded by a char holding its length. Returns the next free slot.
         */
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            while (true) {
                target[count++] = decode(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return count
                }
                length = packed[offset].code
                offset++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets its char XORed with 0x3a before decode.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars; char i is XORed with key xor the mask chosen
                // for i % 7.
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 5
                    2 -> 126
                    3 -> 18
                    4 -> 38
                    5 -> 80
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
