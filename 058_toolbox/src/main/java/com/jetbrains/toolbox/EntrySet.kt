/*
 * Holds fixed lists of local, remote and project entries, answers first-match lookups over them,
 * and assembles them into one JSON request. buildRequest writes the context's active entry into a
 * payload through the shared converter, then serialises each group into its own array. Field keys
 * come from a string table decoded once when the companion is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EntrySet(
    private val localEntries: List<VersionSelector>,
    private val remoteEntries: List<ReleaseChannel>,
    private val projectEntries: List<ProjectEntry>
) : EntryHolder() {

    /**
     * The remote partition only reorders: both halves are joined again, so channels whose id
     * matches no local descriptor name come first. Remote [a, b, c] with local names {b} gives [a,
     * c, b].
     */
    fun buildRequest(context: RequestContext): fR {
        val payload = JsonHelper.createObject()
        EntryHolder.defaults.writeFields(context.loadActiveEntry(), payload)
        val existingIds = localEntries.map { it.getDescriptorName() }.toSet()
        // partition returns matching items first, so uninstalled entries go to the first list and
        // installed ones to the second; each keeps its original order.
        val (uninstalledEntries, installedEntries) = localEntries.partition { !it.getCurrent().isInstalled() }
        val (filteredRemote, filteredRemoteOthers) = remoteEntries.partition { !existingIds.contains(it.getChannelId()) }
        val fields = arrayOf(
            STRINGS[9] to payload,
            STRINGS[10] to JsonHelper.createArray(uninstalledEntries.map { it.buildSpec(context) }),
            STRINGS[1] to JsonHelper.createArray(installedEntries.map { it.buildSpec(context) }),
            STRINGS[6] to JsonHelper.createArray((filteredRemote + filteredRemoteOthers).map { it.toJson(context) }),
            STRINGS[7] to JsonHelper.createArray(projectEntries.map { it.buildRecord(context) })
        )
        return JsonHelper.createObject(*fields)
    }

    /**
     * Counts only local entries whose buildOutcome is non-null; an empty list gives 0.
     */
    fun countLocalEntries() = localEntries.count { it.buildOutcome() != null }

    fun getLocalInfos(): List<ProductDescriptor> = localEntries.map { it.getCurrent() }

    fun getLocalEntries(): List<VersionSelector> = localEntries

    fun getRemoteEntries(): List<ReleaseChannel> = remoteEntries

    fun getProjectEntries(): List<ProjectEntry> = projectEntries

    /**
     * Returns the first match in list order, so later duplicates are never found; null when
     * nothing matches.
     */
    fun findLocalEntry(payload: fR): VersionSelector? {
        return localEntries.firstOrNull { it.matchesRequest(payload) }
    }

    fun findLocalEntryByIds(productCode: String, channelId: String): VersionSelector? {
        // Both the descriptor name and the descriptor path must be equal.
        return localEntries.firstOrNull { it.getDescriptorName() == productCode && it.getDescriptorPath() == channelId }
    }

    fun findRemoteEntry(payload: fR): ReleaseChannel? {
        return remoteEntries.firstOrNull { it.matchesChannel(payload) }
    }

    fun findProjectEntry(payload: fR): ProjectEntry? {
        return projectEntries.firstOrNull { it.matchesRecord(payload) }
    }

    private companion object {
        /**
         * Decoded once; every index used in buildRequest must stay below the table size of 14.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // The string table is packed into two chunks of length-prefixed entries, each with its own key.
        private fun decodeStrings(): Array<String> {
            // The first chunk fills from index 0 and the second continues at the index the first
            // returns.
            val table = Array(14) { "" }
            val next = unpack("", '\u0004', 57, table, 0)
            unpack("", '\t', 25, table, next)
            return table
        }

        /**
         * The first entry's length comes from firstLength. After each entry, one char gives the
         * next entry's length: with firstLength 4, chars 0–3 form entry one, char 4 holds n, and
         * chars 5 to 4+n form entry two. Returns the index after the last entry written.
         */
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
            // Only single-char entries get this extra XOR; longer entries pass through unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x57).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven chars, so position 7 reuses the mask of position 0.
                val mask = when (i % 7) {
                    0 -> 28
                    1 -> 29
                    2 -> 59
                    3 -> 103
                    4 -> 5
                    5 -> 115
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes repeated lookups return one shared instance.
            return String(chars).intern()
        }
    }
}
