/*
 * Builds a configuration object from a Checks value by combining the update context's user name,
 * two names from LabelResolver and the name-grouped items from ProjectConflictChecker. Only
 * createConfig produces data, because fill leaves its entry untouched. Every key comes from a
 * private string table that the companion object fills once, when the class is first initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemSerializer(
    private val context: UpdateContext,
    private val nameResolver: LabelResolver,
    private val groupSource: ProjectConflictChecker
) : ComponentFactory {
    override fun fill(entry: fR, checks: Checks) {
    }

    override fun componentKey(): String {
        return strings[6]
    }

    override fun createConfig(checks: Checks): fR? {
        val userName = context.userName
        val entry = ItemUtils.objectOf(
            strings[1] to (checks.isNotDetected && checks.handle.icon != null),
            strings[11] to (userName != null)
        )
        putIfNotNull(entry, strings[4], userName)
        putIfNotNull(entry, strings[9], nameResolver.buildName(checks))
        putIfNotNull(entry, strings[5], nameResolver.resolveLabel(checks))
        // Each group name becomes a field that holds an array of its items' display titles, in
        // list order. An empty map still attaches an empty object.
        val map = groupSource.groupByName(checks)
        val groups = ItemUtils.buildObject()
        for ((key, value) in map) {
            groups.c(key, ItemUtils.arrayFrom(value.map { it.handle.displayTitle.toNode() }))
        }
        entry.a(strings[2], groups)
        return entry
    }

    /**
     * A null value leaves the key absent instead of writing a null.
     */
    private fun putIfNotNull(entry: fR, key: String, value: String?) {
        if (value != null) entry.a(key, value)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table from its two encoded sources, chunk by chunk.
            val table = arrayOfNulls<String>(13)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 8
            var position = -1
            var key = 35
            var lastSource = false
            // Each pass skips one char and decodes the next chunkLength chars into the next table
            // slot. The char after the chunk gives the length of the following chunk. Once the
            // first source runs out, the loop reads the second source with key 15 and stops when
            // that one is exhausted too.
            while (true) {
                position++
                table[count++] = decode(key, unmask(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastSource) break
                source = ""
                length = source.length
                chunkLength = 14
                position = -1
                key = 15
                lastSource = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 99
                    1 -> 37
                    2 -> 78
                    3 -> 126
                    4 -> 10
                    5 -> 90
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
