/*
 * Replaces the list items under one tag on a Task with entries taken from an fQ collection.
 * writeEntries first removes the tag, then reads each entry as an fR and looks up a nested fR
 * under strings[1]. When that nested value is not null or empty, it adds a list item built from
 * its strings[0] and strings[2] values, with true and the tag. The four-entry string table is
 * filled once in the companion init from two masked sources.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class EntryListWriter(
    private val actionManager: ActionManager,
    private val tag: String,
    private val entries: fQ
) : Lambda<Unit>(1), (Task) -> Unit {
    override fun invoke(p1: Task): Unit {
        writeEntries(p1)
        return Unit
    }

    fun writeEntries(task: Task) {
        val buffer = InstalledApp.getBuffer()
        // The removal runs before the loop, so it never touches the items this call adds.
        task.removeItem(tag)
        for (entry in this.entries) {
            val entryObject: fR = NodeUtils.asObjectOrEmpty(entry)
            val nested: fR = NodeUtils.asObjectOrEmpty(entryObject.a(strings[1]))
            // If an entry's nested object is null or empty, that entry adds nothing.
            if (!NodeUtils.isNullOrEmpty(nested)) {
                val first = strings[0]
                task.addListItem(
                    NodeUtils.asString(nested.a(first)),
                    NodeUtils.asString(nested.a(strings[2])),
                    true,
                    this.tag
                )
            }
            if (buffer == null) {
                return
            }
        }
    }

    companion object {
        private val strings: Array<String>

        // Fills the string table from two masked sources, each decoded with its own key.
        init {
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            var source = ""
            var length = source.length
            var chunk = 2
            var position = -1
            var key = 25
            var secondPass = false
            while (true) {
                // This step moves past the length character, or from -1 to 0 on the first pass.
                // Example: a first chunk of 2 reads indices 0–1, position becomes 2, the character
                // there gives the next length, and the next read starts at 3.
                position++
                decoded[index++] = decode(key, toMaskedChars(source.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = source[position].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // Once the first source is used up, state resets for the second source with its
                // own first chunk length and key. Because index keeps counting, the second
                // source's strings follow the first's. secondPass makes the next time the source
                // runs out end the loop.
                source = ""
                length = source.length
                chunk = 14
                position = -1
                key = 72
                secondPass = true
            }
            strings = decoded as Array<String>
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 81
                    2 -> 112
                    3 -> 112
                    4 -> 10
                    5 -> 77
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
