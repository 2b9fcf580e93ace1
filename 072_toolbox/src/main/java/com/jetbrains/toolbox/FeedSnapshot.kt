/*
 * Holds three lists of entries and turns them into one tree node for a task registry, and offers
 * lookups over the same lists. build creates a context node, splits local entries by install state
 * and remote entries by whether their id is local, and converts each group through its
 * toDescriptor. It then places the five arrays under keys read from a per-file string table. That
 * table is filled once when the file loads, by unpackStrings running unpackInto, prepare and
 * decode over packed literals.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class FeedSnapshot(
    private val localEntries: List<ExtensionItem>,
    private val remoteEntries: List<ReleaseGroup>,
    private val projectEntries: List<ProjectEntry>
) : AbstractEntryGroup() {

    fun build(taskRegistry: TaskRegistry): fR {
        val releaseInfos = ChannelInfo2.getReleaseInfos()
        val contextNode = Collections.objectOf()
        AbstractEntryGroup.putContext(taskRegistry.context, contextNode)

        val s = localEntries.map { it.id }.toSet()

        // Entries whose channel info is not installed become the updates list, and each part keeps
        // the order of localEntries.
        val (installed, updates) = localEntries.partition { it.channelInfo.isInstalled }

        // Remote entries whose id matches no local id come first in the remote array, followed by
        // the rest, and each group keeps its original order.
        val (extra, rest) = remoteEntries.partition { it.id !in s }

        val updatesObj = Collections.arrayNode(updates.map { it.toDescriptor(taskRegistry) })

        val installedObj = Collections.arrayNode(installed.map { it.toDescriptor(taskRegistry) })

        val remoteObj = Collections.arrayNode((extra + rest).map { it.toDescriptor(taskRegistry) })

        val byIdObj = Collections.arrayNode(projectEntries.map { it.toDescriptor(taskRegistry) })

        val root = Collections.objectOf(
            strings[2] to contextNode,
            strings[3] to updatesObj,
            strings[12] to installedObj,
            strings[9] to remoteObj,
            strings[8] to byIdObj
        )

        // When a current release info exists, the shared release info array is replaced by three
        // null slots after the tree is built.
        if (ReleaseInfo2.current() != null) {
            ChannelInfo2.setReleaseInfos(arrayOfNulls(3))
        }

        return root
    }

    /**
     * Counts only the local entries whose lookup() returns non-null.
     */
    fun countLocalEntries(): Int = localEntries.count { it.lookup() != null }

    fun getLocalStates(): List<ChannelInfo2> = localEntries.map { it.channelInfo }

    fun getLocalEntries(): List<ExtensionItem> = localEntries

    fun getRemoteEntries(): List<ReleaseGroup> = remoteEntries

    fun getProjectEntries(): List<ProjectEntry> = projectEntries

    /**
     * Each find method returns the first match in list order, so a later duplicate is never
     * returned, and it returns null when nothing matches.
     */
    fun findLocalEntry(r: fR): ExtensionItem? =
        localEntries.firstOrNull { it.matches(r) }

    /**
     * Both the id and the version must be equal for an entry to match.
     */
    fun findLocalEntryByIds(s : String, s2 : String) : ExtensionItem? =
            localEntries.firstOrNull { it.id == s &&  it.version == s2 }

    fun findRemoteEntry(r: fR): ReleaseGroup? =
        remoteEntries.firstOrNull { it.matches(r) }

    fun findProjectEntry(r: fR): ProjectEntry? =
        projectEntries.firstOrNull { it.matches(r) }
}

private val strings: Array<String> = unpackStrings()

private fun unpackStrings(): Array<String> {
    // The two runs together must fill all 14 slots, because the unchecked cast below leaves any
    // unfilled slot null.
    val table = arrayOfNulls<String>(14)
    val next = unpackInto(table, 0, "", 15, 32)
    // The second run starts at the index where the first one stopped, and it uses its own seed and
    // first chunk length.
    unpackInto(table, next, "", 6, 18)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

// The packed literal holds chunks, each one after the first preceded by a char giving its length.
private fun unpackInto(table: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
    var index = start
    var length = firstLength
    var pos = 0
    while (true) {
        table[index++] = decode(seed, prepare(packed.substring(pos, pos + length)))
        pos += length
        // Returns the next free table index once the packed text is used up. Otherwise the char at
        // pos gives the next chunk length: with firstLength 15, chars 0 to 14 form the first chunk
        // and char 15 holds the next length.
        if (pos >= packed.length) return index
        length = packed[pos].code
        pos++
    }
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only single-char chunks get this extra XOR before decode.
        chars[0] = (chars[0].code xor 0x6f).toChar()
    }
    return chars
}

private fun decode(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The key repeats every seven positions, so position 8 uses the same key as position 1.
        val key = when (i % 7) {
            0 -> 16
            1 -> 13
            2 -> 63
            3 -> 23
            4 -> 55
            5 -> 61
            else -> 111
        }
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
