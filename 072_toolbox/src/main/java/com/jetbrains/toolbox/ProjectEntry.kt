/*
 * Wraps one AppInfo and renders it as a descriptor node. The node holds a key built from the
 * entry's name, its settings and an array of its items' descriptors, and it records which item
 * matches the entry's own descriptor. matches checks an incoming node against the same name-based
 * key. Keys and prefixes come from a string table built once at file load, using an unpack,
 * prepare and decode scheme with its own seeds and XOR constants. comparator orders entries by
 * name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.Comparator

class ProjectEntry(private val entry: AppInfo) : AbstractEntryGroup() {

    fun getEntry(): AppInfo = entry

    fun noop() {
    }

    /**
     * Compares the text under one key of r with the prefix followed by the entry name, so any
     * difference in either part gives false.
     */
    fun matches(r: fR): Boolean {
        val s = Collections.textOf(r.a(strings[8]))
        return buildKey(entry) == s
    }

    fun toDescriptor(nw: TaskRegistry?): fR {
        val releaseInfos = ChannelInfo2.getReleaseInfos()
        val r = entry.descriptor
        var index = 0
        val cf = entry.settings
        val obj = Collections.newObject()
        obj.a(strings[7], buildKey(entry))

        val arr = Collections.arrayNode()
        // Each item descriptor is tagged with a prefix followed by the value of arr.b() read
        // before that item is appended.
        for (rel in entry.items) {
            val rObj = rel.toDescriptor()
            rObj.a(strings[7], "${strings[2]}${arr.b()}")
            val extInfo = Collections.asObject(rObj.a(strings[11]))
            // When an item's two extension fields equal the entry descriptor's two fields, index
            // records that item's arr.b(). A later match overwrites an earlier one, and with no
            // match index stays 0.
            if (Collections.textOf(extInfo.a(strings[9])) == Collections.textOf(r.a(strings[6]))
                && Collections.textOf(extInfo.a(strings[0])) == Collections.textOf(r.a(strings[5]))
            ) {
                index = arr.b()
            }
            arr.a(rObj)
        }
        obj.c(strings[1], cf)
        obj.c(strings[13], arr)
        // The recorded index is written as text after a prefix.
        obj.a(strings[10], "${strings[14]}$index")

        return obj
    }

    private fun buildKey(v: AppInfo): String {
        return "${strings[3]}${v.name}"
    }

    companion object {
        /**
         * compareValues sorts a null name before any non-null one.
         */
        @JvmStatic
        val comparator: Comparator<ProjectEntry> = Comparator { first, second ->
            compareValues(first.entry.name, second.entry.name)
        }
    }
}

private val strings: Array<String> = unpackStrings()

private fun unpackStrings(): Array<String> {
    // The two runs must fill all 15 slots, because the unchecked cast leaves any unfilled slot
    // null.
    val table = arrayOfNulls<String>(15)
    val next = unpackInto(table, 0, "", 10, 32)
    unpackInto(table, next, "", 10, 8)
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
        if (pos >= packed.length) return index
        length = packed[pos].code
        pos++
    }
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Single-char chunks are XORed here with 0x5f before decode, while longer chunks pass
        // through unchanged.
        chars[0] = (chars[0].code xor 0x5f).toChar()
    }
    return chars
}

private fun decode(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val key = when (i % 7) {
            0 -> 76
            1 -> 20
            2 -> 41
            3 -> 1
            4 -> 114
            5 -> 69
            else -> 95
        }
        // Uses the same seven-position key cycle as FeedSnapshot.kt's decode, but with its own
        // seven keys.
        chars[i] = (chars[i].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
