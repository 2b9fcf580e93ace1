/*
 * Holds a project's descriptive fields along with two lists, one of item keys and one of repo
 * refs, where each list skips entries that are already present. getStateFlow writes the five
 * descriptive fields into a config document, and toString appends a table string and each item's
 * properties to that document. addAll merges another state's items through addItem, and duplicate
 * copies the state so that it gets its own list instances. A companion object builds a string
 * table once when the class loads and also provides an ordering by name.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.Comparator
import com.shared.json.model.node.ConfigDocument

data class ProjectState(
    val name: String,
    val version: String,
    val platform: String,
    val url: String,
    val createdAt: Instant,
    private val items: MutableList<ToolboxItemKey> = ArrayList(),
    private val labels: MutableList<VcsRepoRef> = ArrayList(),
    var state: ConfigDocument = buildObject(),
    var enabled: Boolean = false
) {

    fun getStateFlow(): ConfigDocument {
        // Each field is written as a string, and createdAt is rendered with Instant.toString; the
        // state document, the lists and the enabled flag are not included.
        return buildObject { writer: ReportWriter ->
            writer.writeString(
                "name",
                this.name
            )
            writer.writeString(
                "version",
                this.version
            )
            writer.writeString(
                "platform",
                this.platform
            )
            writer.writeString(
                "url",
                this.url
            )
            writer.writeString(
                "createdAt",
                this.createdAt.toString()
            )
        }
    }

    fun addAll(other: ProjectState) {
        // Only items are merged, not labels; merging a state into itself adds nothing, because
        // every item is already contained.
        for (item in other.items) {
            addItem(item)
        }
    }

    fun sortItems() {
        // Sorts in place by ToolboxItemKey's natural ordering.
        items.sort()
    }

    fun addItem(toolboxItemKey: ToolboxItemKey) {
        // contains is a linear equals scan, so adding n keys costs O(n²) in total.
        if (!items.contains(toolboxItemKey)) {
            items.add(toolboxItemKey)
        }
    }

    fun allItems(): MutableList<ToolboxItemKey> {
        // Returns the backing list itself, so changes made through it bypass the duplicate check.
        return items
    }

    fun addLabel(vcsRepoRef: VcsRepoRef) {
        if (!labels.contains(vcsRepoRef)) {
            labels.add(vcsRepoRef)
        }
    }

    fun allLabels(): MutableList<VcsRepoRef> {
        return labels
    }

    override fun toString(): String {
        return getStateFlow().toString() + strings[14] + items.map(
            ToolboxItemKey::createProperties
        )
    }

    fun duplicate(): ProjectState {
        // A plain copy would share both lists, so copies are passed in; the state document is
        // still shared by reference.
        return copy(items = items.toMutableList(), labels = labels.toMutableList())
    }

    companion object {

        // Encoded string table, decoded once when the class loads
        private val strings: Array<String> = decodeStrings()

        /**
         * Compares names only, so states that differ in other fields compare equal.
         */
        val comparator: Comparator<ProjectState> = compareBy { it.name }

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(21)
            var count = 0
            var source = ""
            var key = 3
            var lastBlob = false
            var index = 0
            var chunk = '\t'.code
            while (true) {
                // Each chunk is unmasked, decoded with the current key and stored in the next
                // table slot.
                table[count++] = decode(key, unmask(source.substring(index, index + chunk)))
                index += chunk
                if (index < source.length) {
                    // The next chunk's length is stored in the char before it
                    chunk = source[index].code
                    index++
                } else if (lastBlob) {
                    break
                } else {
                    // The second blob is decoded with its own key
                    lastBlob = true
                    source = ""
                    key = 70
                    index = 0
                    chunk = '\t'.code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars and is combined with the key, e.g. key 3 at
                // i=0 gives 3 xor 53 = 54.
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 76
                    2 -> 27
                    3 -> 37
                    4 -> 82
                    5 -> 74
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
