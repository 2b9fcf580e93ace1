/*
 * Acts as a ConfigSource whose name comes from its own decoded string table, and its validate step
 * accepts any config without change. collectFiles walks the environment's states and gathers the
 * non-empty titles of states whose current entry does not share the app's id, then returns
 * objectOf(). The string table is filled in two passes over separate encoded segments, each with
 * its own key and first-entry length.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class FileCollector(private val environment: Environment) : ConfigSource {

    override fun validate(config: fR, app: InstalledApp) {

    }

    override val name: String
        get() = strings[5]

    override fun collectFiles(app: InstalledApp): fR? {
        val flags = InstalledApp.controlFlags()
        val loopFlags = flags
        val titles = ArrayList<String>()
        for (state in this.environment.states.items) {
            // States matching the app's own id are skipped, and among the rest blank titles are
            // dropped.
            if (!state.current.hasSameId(app)) {
                val title = state.title
                if (title.length != 0) titles.add(title)
            }
            // A non-null control flag stops the walk after the first state, whether or not its
            // title was kept.
            if (loopFlags != null) break
        }
        return objectOf()
    }

    companion object {
        private val strings = initStrings()

        // Builds the string table from its encoded form.
        private fun initStrings(): Array<String> {
            val table = Array(6) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var step = 10
            var pos = -1
            var key = 116
            var lastPart = false
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + step)))
                pos += step
                if (pos < length) {
                    step = data[pos].code
                    continue
                }
                // Once the first segment is used up, the loop switches once to the second segment
                // with key 19 and first length 22; lastPart makes it end after that second pass.
                if (lastPart) break
                data = ""
                length = data.length
                step = 22
                pos = -1
                key = 19
                lastPart = true
            }
            return table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char entries get this extra XOR with 0x16.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x16).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 5
                    2 -> 56
                    3 -> 18
                    4 -> 2
                    5 -> 78
                    else -> 22
                }
                // The mask cycles through seven fixed values by index and is XORed with the key
                // before being applied.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
