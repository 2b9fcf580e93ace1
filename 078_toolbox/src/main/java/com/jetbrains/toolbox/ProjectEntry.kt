/*
 * Wraps one ProjectInfo, turns it into an fR node for a response, and recognises requests that
 * refer to it. toNode writes a name-derived key into the node, and matches compares a request
 * field against that same key, so both rely on keyOf. Each item becomes a child node, and one of
 * them is marked as the default. All text keys come from a companion string table that is built
 * once, when the class initialises.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProjectEntry(
    private val entry: ProjectInfo
) : ToolboxResponse() {

    /**
     * Walks entry.items in order, adds one child node per item to toolArray, and records the child
     * whose os/platform pair equals the pair held in settings.
     */
    fun toNode(requestState: TaskRegistry?): fR {
        val node = ItemUtils.buildObject()
        val settings = entry.settings
        val tools = entry.loadSettings()
        val toolArray = ItemUtils.arrayFrom()
        node.a(strings[6], keyOf(entry))
        // Stays 0 when no item matches. If several items match, the last one overwrites the
        // earlier ones.
        var defaultIndex = 0
        for (i in entry.items) {
            val toolNode = i.buildPayload()
            // Each child is tagged with strings[11] followed by the value toolArray.b() returns
            // before this child is appended.
            toolNode.a(strings[13], strings[11] + toolArray.b())
            val toolInfo = ItemUtils.asObject(toolNode.a(strings[14]))
            val platform = ItemUtils.getString(toolInfo.a(strings[8]))
            val os = ItemUtils.getString(toolInfo.a(strings[10]))
            // These defaults come from settings, not from the item, so they are the same on every
            // pass.
            val defaultOs = ItemUtils.getString(settings.a(strings[1]))
            val defaultPlatform = ItemUtils.getString(settings.a(strings[9]))
            if (os == defaultOs && platform == defaultPlatform) {
                // This is read before the append below, so it is the same value that was written
                // into this child's tag above.
                defaultIndex = toolArray.b()
            }
            toolArray.a(toolNode)
        }
        node.c(strings[3], tools)
        node.c(strings[12], toolArray)
        node.a(strings[7], strings[2] + defaultIndex)
        return node
    }

    /**
     * A request matches only if its field equals strings[0] plus the entry name exactly, the same
     * key toNode writes.
     */
    fun matches(request: fR): Boolean =
        keyOf(entry) == ItemUtils.getString(request.a(strings[13]))

    fun getInfo(): ProjectInfo = entry

    fun reset() {
    }

    private fun keyOf(entry: ProjectInfo): String = strings[0] + entry.getName()

    companion object {

        private val COMPARATOR: Comparator<ProjectEntry> = EntryComparator

        fun getComparator(): Comparator<ProjectEntry> = COMPARATOR

        // Decodes the string table; each blob is a run of chunks, every chunk followed by the length of the next one.
        private val strings: Array<String> = run {
            // Table of 15 slots, filled in order, one slot per decoded chunk.
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\b'.code
            var key = 30
            var pos = -1
            var lastBlob = false
            // Each pass decodes one chunk into the next slot. When the first blob runs out, the
            // loop switches to the second blob with its own key and first chunk length, and stops
            // once that blob is used up.
            while (true) {
                pos++
                decoded[count++] = decode(key, scramble(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = '\u0003'.code
                key = 39
                pos = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        // Only a one-character chunk gets an extra XOR with 7. Longer chunks pass through
        // unchanged.
        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        // Each char is XORed with key xor a mask that cycles every seven positions. For example,
        // index 8 uses the index-1 mask 8, so with key 30 it is XORed with 22. Interning makes
        // equal results share one instance.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 53
                    1 -> 8
                    2 -> 50
                    3 -> 48
                    4 -> 107
                    5 -> 56
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
