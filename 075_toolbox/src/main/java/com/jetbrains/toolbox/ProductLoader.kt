/*
 * Turns parsed JSON objects into lists of names, local ItemId entries and remote LicenseDetails
 * entries. Every key and error message comes from a table of 23 strings, decoded once when the
 * object is initialised. Both item readers skip entries whose platform doesn't match the running
 * OS. They throw through ErrorReporter when an array or entry has the wrong type or a built item
 * fails its check.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W7

object ProductLoader {

    private fun readNames(json: fR): List<String> {

        // A missing key yields an empty list; a value of the wrong type fails instead.
        val node = json.a(lookupKeys[18]) ?: return emptyList()

        val array = node as? fQ ?: throw ErrorReporter.wrapError(lookupKeys[22])

        val list = ArrayList<String>()

        for (item in array) {
            val entry = item as? fR ?: throw ErrorReporter.wrapError(lookupKeys[16])
            // Entries without a readable name are skipped rather than failing the whole read.
            val name = entry.a(lookupKeys[0])?.t()

            if (name != null) list.add(name)
        }

        return list
    }

    @JvmStatic
    private fun readLocalItems(json: fR): List<ItemId> {
        // When the d() check fails, there are no local items and the array is never read.
        if (!json.d(lookupKeys[7])) return emptyList()

        val list = ArrayList<ItemId>()
        val array = json.a(lookupKeys[1]) as? fQ ?: throw ErrorReporter.wrapError(lookupKeys[13])

        for (item in array) {
            val entry = item as? fR ?: throw ErrorReporter.wrapError(lookupKeys[12])
            // A missing platform becomes an empty string, which isSupported then compares like any
            // other value.
            val platform = entry.a(lookupKeys[2]).a(lookupKeys[10])?.t() ?: ""
            if (!ProductLoader.isSupported(platform)) continue

            val itemId = ItemId(entry)
            // An invalid item is logged and aborts the whole read, unlike an unsupported one,
            // which is only skipped.
            if (!itemId.isValid()) {
                W7.i.d(lookupKeys[15] + itemId)
                throw ErrorReporter.wrapError(lookupKeys[19])
            }

            list.add(itemId)
        }

        return list
    }

    @JvmStatic
    fun readRemoteItems(json: fR): List<LicenseDetails> {
        if (!json.d(lookupKeys[14])) return emptyList()

        val list = ArrayList<LicenseDetails>()
        val array = json.a(lookupKeys[21]) as? fQ ?: throw ErrorReporter.wrapError(lookupKeys[5])

        for (item in array) {
            val entry = item as? fR ?: throw ErrorReporter.wrapError(lookupKeys[11])
            // Unlike readLocalItems, the platform is read directly from the entry rather than from
            // a nested object.
            val platform = entry.a(lookupKeys[20])?.t() ?: ""

            if (!ProductLoader.isSupported(platform)) continue

            val license = LicenseDetails(entry)
            // An incomplete license is logged and aborts the read instead of being skipped.
            if (!license.isComplete()) {
                W7.i.d(lookupKeys[9] + license)
                throw ErrorReporter.wrapError(lookupKeys[6])
            }

            list.add(license)
        }

        return list
    }

    @JvmStatic
    fun loadNames(json: fR): List<String> {
        return readNames(json)
    }

    @JvmStatic
    fun loadItems(json: fR): List<ItemId> {
        return readLocalItems(json)
    }

    /**
     * Each OS check rejects every value but that OS's expected one; for example, on Windows a
     * platform equal to lookupKeys[4] returns false at the first check.
     */
    private fun isSupported(platform: String): Boolean {
        if (Settings2.isWindows() && platform != lookupKeys[8]) return false
        if (Settings2.isLinux() && platform != lookupKeys[4]) return false
        if (Settings2.isMac() && platform != lookupKeys[17]) return false

        return true
    }

    // Encoded strings: every segment after the first is preceded by a char holding its length.
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(23)
        // The second run starts at the slot where the first stopped.
        val count = decodeSegments(table, 0, "", 3, 18)
        decodeSegments(table, count, "", 7, 83)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Example: with firstLength 3, chars 0 to 2 fill one slot and index becomes 3; if more
     * remains, char 3's code gives the next length and reading resumes at 4. Returns the index
     * after the last slot filled.
     */
    private fun decodeSegments(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
        var count = start
        var index = 0
        var length = firstLength
        while (true) {
            table[count++] = decodeString(key, xorChars(source.substring(index, index + length)))
            index += length
            if (index >= source.length) return count
            length = source[index].code
            index++
        }
    }

    private fun xorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only one-char segments get this extra XOR; longer ones pass through unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven positions. For example, i = 8 gives 8 % 7 = 1, so that
            // char is XORed with key xor 25.
            val mask = when (i % 7) {
                0 -> 106
                1 -> 25
                2 -> 92
                3 -> 82
                4 -> 42
                5 -> 126
                else -> 19
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Built once when the object initialises; every key and message lookup in this object indexes
     * this table.
     */
    private val lookupKeys = decodeTable()

}
