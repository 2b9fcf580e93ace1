/*
 * Implements InstallAction by collecting the titles of other tools from the AppContext store.
 * getName returns the first decoded string, and validate accepts any input. findPluginNames walks
 * the tool states, skips the one whose current version matches the given application and keeps
 * non-empty titles. It then returns the value from objectOf(). A companion initializer decodes the
 * six-entry string table from two blocks before any of these are used.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PluginNameCollector(private val appContext: AppContext) : InstallAction {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = Array(6) {""}
            var count = 0

            fun prepare(string : String) : CharArray {
                val chars = string.toCharArray()
                // A string shorter than two characters gets its first character XORed with 82
                // before the main decode pass.
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 82).toChar()
                }
                return chars
            }

            fun decode(key: Int, cs: CharArray): String {
                for (index in cs.indices) {
                    val mask: Int
                    mask = when (index % 7) {
                        0 -> 48
                        1 -> 1
                        2 -> 124
                        3 -> 99
                        4 -> 2
                        5 -> 113
                        else -> 82
                    }
                    cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
                }
                return java.lang.String(cs).intern()
            }
            var data = ""
            var length = data.length
            var chunkLength = 12
            var position = -1
            // Two blocks are decoded in turn. The first uses key 50 and a first chunk of 12
            // characters; the second uses key 26 and a first chunk of 10. In each block, the
            // character after a chunk gives the next chunk's length.
            loop@ while (true) {
                var key = 50
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    decoded[count++] = decode(key, prepare(chunk))
                    position += chunkLength
                    if (secondPart) {
                        if (position >= length) {
                            break@loop
                        }
                        chunkLength = data[position].toInt()
                    } else {
                        if (position < length) {
                            chunkLength = data[position].toInt()
                            continue@loop
                        }
                        // Continue with the second block of data
                        data = ""
                        length = data.length
                        chunkLength = '\n'.toInt()
                        position = -1
                    }
                    key = 26
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            strings = decoded
        }
    }


    override fun getName(): String {
        // Entry 0 is the first chunk of the first block, decoded with key 50.
        return strings[0]
    }

    /**
     * The empty body never throws, so validation always passes for any properties and application.
     */
    override fun validate(properties: fR, currentApplication: AppItem) {
    }

    override fun findPluginNames(currentApplication: AppItem): fR? {
        // Read once before the loop; with no state, only the first tool state is examined.
        val state = AppItem.getState()

        // Get the tool states
        val states = appContext.store().toolStates()

        // Collect the titles of the other tools
        val toolNames = ArrayList<String>()
        for (ideToolState in states) {
            // The cast throws ClassCastException if the store holds a tool state that is not an
            // UpdateState.
            val tool = ideToolState as UpdateState

            // Skip the tool matching the current application
            if (!tool.current.matches(currentApplication)) {
                val toolName = tool.title
                // Empty titles are dropped; a title made only of spaces still passes isNotEmpty
                // and is kept.
                if (toolName.isNotEmpty()) {
                    toolNames.add(toolName)
                }
            }
            // Leave the loop when no state is set
            if (state == null) break
        }

        return objectOf()
    }
}
