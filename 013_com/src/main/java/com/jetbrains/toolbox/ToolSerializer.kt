/*
 * ToolSerializer builds a Zga document from a ProjectState that holds a version key, the state
 * flow, one properties object per item, and a string that records a chosen item position. matches
 * recomputes the version key through the same buildKey, so a stored document matches only while
 * the state version is the same. Every key comes from a string table that is decoded when the
 * class loads.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.util.Comparator

class ToolSerializer(val source: ProjectState) : ItemOrdering() {

    fun serialize(cache: EntryCache?): Zga {
        val lastState = source.state
        // This stays 0 when no item matches, and it is the value written at the end.
        var last = 0
        val release = InstalledTool.isRelease()
        val stateFlow = source.stateFlow
        val document = buildObject()
        document.Za(strings[3], buildKey(source))
        val items = buildArray()
        for (item in source.items) {
            val descriptor = item.createProperties()

            // items.Za() is read before the descriptor is appended, so each tag reflects the array
            // as it stood just before that item.
            descriptor.Za(strings[4], "${strings[7]}${items.Za()}")

            val properties = descriptor.Zc(strings[11]).asObjectOrEmpty()

            // This check runs only outside release mode, and both property comparisons must agree
            // with source.state. A later match overwrites an earlier one, so the last matching
            // item wins.
            if (!release && properties.Zc(strings[1]).getStringOrDefault() == lastState.Zc(strings[5]).getStringOrDefault()) {
                if (properties.Zc(strings[6]).getStringOrDefault() == lastState.Zc(strings[9]).getStringOrDefault()) {
                    last = items.Za()
                }
            }

            items.Zb(descriptor)
        }

        document.Zc(strings[2], stateFlow)
        document.Zc(strings[12], items)
        // The recorded position is stored as a string behind a table prefix, for example the
        // prefix followed by "0" when nothing matched.
        document.Za(strings[10], "${strings[8]}${last.toString()}")
        return document
    }

    fun matches(properties: Zga): Boolean {
        val key = properties.Zc(strings[4]).getStringOrDefault()
        // Because serialize writes its key with the same buildKey, a document it produced matches
        // until the state version changes.
        return buildKey(source) == key
    }

    fun flush() {
    }

    private fun buildKey(state: ProjectState): String {
        return "${strings[14]}${state.version.toString()}"
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from its two encoded parts
        init {
            // This uses the same decoding scheme as InstalledTool but with different keys and 15
            // entries. Its second part starts with chunk length 7 and i set to 25.
            val table = Array(15) { "" }
            var offset = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 10
            var strPos = -1
            outer@ while (true) {
                var i = 23
                strPos++
                var sub = encoded.substring(strPos, strPos + chunkLength)

                var secondPart = false
                while (true) {
                    val buf = toChars(sub)

                    for (index in buf.indices) {
                        val k = when(index % 7) {
                            0 -> 110
                            1 -> 67
                            2 -> 54
                            3 -> 4
                            4 -> 113
                            5 -> 124
                            else -> 30
                        }

                        buf[index] = (buf[index].toInt() xor (i xor k)).toChar()
                    }

                    table[offset++] = String(buf).intern()

                    strPos += chunkLength
                    if (strPos < encodedLength) {
                        chunkLength = encoded[strPos].code
                        if (!secondPart) {
                            continue@outer
                        }
                    } else if (secondPart) {
                        break@outer
                    } else {
                        encoded = ""
                        encodedLength = encoded.length
                        chunkLength = 7
                        strPos = -1
                    }

                    i = 25

                    strPos++
                    sub = encoded.substring(strPos, strPos + chunkLength)
                    secondPart = true
                }
            }
            strings = table
        }

        @JvmStatic
        val COMPARATOR = SerializerComparator as Comparator<ToolSerializer>

        /**
         * A one-character string gets an extra XOR with 30 before the main pass.
         */
        private inline fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 30).toChar()
            }

            return chars
        }
    }


}
