/*
 * Builds a version-ordered list of nodes and writes it into the builder: invoke calls
 * writeEntries, which reads a stored node from the settings store, keys the root nodes of items
 * whose id is in Blacklist.ids by versionCode, may add the stored node, sorts by version and hands
 * the values to CollectionWriter.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemMapSerializer(private val state: ToolboxSettings, private val items: List<Note>) : (fR) -> Unit {


    private companion object {

        /**
         * Two blocks are read in turn, the first with key 5 and a 14-char first segment, the
         * second with key 108 and a 7-char first segment, while index keeps counting across both
         * into the 8 slots.
         */
        private val strings = run {
            val ss = arrayOfNulls<String>(8)
            var index = 0
            var str = ""
            var len = str.length
            var count = 14
            var key = 5
            var startIdx = -1
            var secondPart = false
            while (true) {
                startIdx++
                ss[index++] = decodeString(key, toXorChars(str.substring(startIdx, startIdx + count)))
                startIdx += count
                if (startIdx < len) {
                    count = str[startIdx].code
                } else if (!secondPart) {
                    // the second block is decoded with its own key
                    str = ""
                    len = str.length
                    count = 7
                    key = 108
                    startIdx = -1
                    secondPart = true
                } else {
                    break
                }
            }
            ss
        }

        private fun toXorChars(value: String) = value.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 95).toChar()
            }
        }

        private fun decodeString(anotherString: Int, data: CharArray): String {
            for (ii in data.indices) {
                data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                    0 -> 111
                    1 -> 124
                    2 -> 89
                    3 -> 68
                    4 -> 85
                    5 -> 91
                    else -> 95
                })).toChar()
            }
            return String(data).intern()
        }
    }


    override fun invoke(configbuilder: fR) = writeEntries(configbuilder)

    fun writeEntries(configbuilder: fR) {
        // Goes three levels down from the store result, passing each step through asObjectNode, to
        // reach the node whose fields are read below.
        val objectnode = asObjectNode(asObjectNode(asObjectNode(this.state.getStore().listKeys(strings[1])).a(strings[2])).a(strings[0]))
        val i = getInt(objectnode.a(strings[3]))
        // If two listed items share a versionCode, associate keeps the later one.
        val entries = this.items.filter { data -> data.id in Blacklist.ids }.associate { data ->
            data.versionCode to data.rootNode
        }
        // the stored entry is added only when no listed item already has its version
        val addStored = i != 0 && getString(objectnode.a(strings[5])).isNotEmpty() && !entries.containsKey(i)
        // Sorting by key puts the values in ascending version order, so entries {3: a, 1: b} with
        // a stored i of 2 give [b, stored, a].
        val values = (if (addStored) entries + (i to objectnode) else entries).toSortedMap().values
        configbuilder.a(strings[6], CollectionWriter(values).toJsonObject())
    }
}
