/*
 * Wraps one Account and turns it into a JSON record holding a key built from the account id, the
 * account's project and an array of launcher records. buildRecord numbers launchers by position
 * and records which one matches the account's spec. matchesRecord compares a payload's key with
 * the same buildKey output, so records built here can be found again.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProjectEntry(private val data: Account) : EntryHolder() {

    fun getData(): Account {
        return data
    }

    fun matchesRecord(payload: fR): Boolean {
        // A payload lacking this field yields a key text that must still equal buildKey for a
        // match.
        val key = JsonHelper.asText(payload.a(STRINGS[13]))
        return buildKey(data) == key
    }

    fun buildRecord(context: RequestContext?): fR {
        val spec = data.getSpec()
        val project = data.getProject()
        val root = JsonHelper.buildObject()
        root.a(STRINGS[9], buildKey(data))
        val launchers = JsonHelper.createArray()
        // Stays 0 when no launcher matches or the account has none.
        var activeIndex = 0
        for (launcher in data.getLaunchers()) {
            val launcherRecord = launcher.loadProperties()
            // The array size is read before the append, so launchers get 0, 1, 2 in order.
            launcherRecord.a(STRINGS[9], STRINGS[12] + launchers.b())
            val launcherSpec = JsonHelper.asObject(launcherRecord.a(STRINGS[1]))
            // A launcher matches when two of its spec fields equal two fields of the account's
            // spec.
            if (JsonHelper.asText(launcherSpec.a(STRINGS[6])) == JsonHelper.asText(spec.a(STRINGS[4]))
                && JsonHelper.asText(launcherSpec.a(STRINGS[0])) == JsonHelper.asText(spec.a(STRINGS[8]))
            ) {
                // Taken before the append, so it equals this launcher's position; a later match
                // overwrites it, so the last match wins.
                activeIndex = launchers.b()
            }
            launchers.a(launcherRecord)
        }
        root.c(STRINGS[2], project)
        root.c(STRINGS[5], launchers)
        root.a(STRINGS[3], STRINGS[10] + activeIndex)
        return root
    }

    fun reset() {
    }

    /**
     * Accounts with the same id produce equal keys, so matchesRecord cannot tell them apart.
     */
    private fun buildKey(u: Account): String {
        return STRINGS[7] + u.getId()
    }

    companion object Companion {
        private val STRINGS: Array<String> = decodeStrings()

        private val comparator: Comparator<ProjectEntry> = SortKeyComparator

        fun getComparator(): Comparator<ProjectEntry> {
            return comparator
        }

        /**
         * Gives companion-level access to the private account, matching getData.
         */
        fun unwrapData(m: ProjectEntry): Account {
            return m.data
        }

        // The string table is packed into two chunks of length-prefixed entries, each with its own key.
        private fun decodeStrings(): Array<String> {
            // Fifteen slots, filled by two chunks in the same length-prefixed format as EntrySet,
            // but with their own keys and masks.
            val table = Array(15) { "" }
            val next = unpack("", '\n', 20, table, 0)
            unpack("", '\u0003', 72, table, next)
            return table
        }

        private fun unpack(packed: String, firstLength: Char, key: Int, table: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[index++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return index
                length = packed[pos].code
                pos++
            }
        }

        private fun flip(part: String): CharArray {
            val chars = part.toCharArray()
            // Only single-char entries get this extra XOR before decoding.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x72).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 85
                    2 -> 84
                    3 -> 5
                    4 -> 107
                    5 -> 23
                    else -> 114
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
