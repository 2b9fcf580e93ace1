/*
 * Checks a ChannelInfo2 against each component in the AppRegistry state, collecting the non-empty
 * display names of those whose current value rejects it, then returns objectOf(). Text such as the
 * title is read from a companion table built once at class load, and validate does nothing.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.util.ArrayList

class ComponentResolver(private val config: AppRegistry) : FeedSource {

    override fun getTitle(): String {
        return strings[1]
    }

    override fun resolve(channelInfo: ChannelInfo2): fR? {
        val sharedValues = ChannelInfo2.getSharedValues()
        val arrayList = ArrayList<String>()
        for (component in config.getState().getComponents()) {
            if (!component.getCurrent().accepts(channelInfo)) {
                val displayName = component.getDisplayName()
                val isEmpty = displayName.length == 0
                if (!isEmpty) {
                    arrayList.add(displayName)
                }
            }
            // If getSharedValues returned null, the loop stops after the first component.
            if (sharedValues == null) {
                break
            }
        }
        return objectOf()
    }

    override fun validate(obj: fR, key: ChannelInfo2) {
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table, which is stored in two encoded blocks.
        init {
            // The final cast needs exactly six chunks: fewer leaves null slots behind a non-null
            // type, more overflows the array.
            val result = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 10
            var pos = -1
            var key = 105
            var secondPart = false
            while (true) {
                // With pos starting at -1 the first chunk is data[0, 10), and the char right after
                // each chunk gives the next chunk's length.
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < dataLength) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The loop restarts once on the second block with key 101 and first length 22,
                // then ends after that block.
                data = ""
                dataLength = "".length
                chunkLength = 22
                pos = -1
                key = 101
                secondPart = true
            }
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 58
                    2 -> 68
                    3 -> 34
                    4 -> 100
                    5 -> 46
                    else -> 58
                }
                // Each char is xored with key xor a mask that repeats every seven indices, so for
                // key 105 at index 0 that is 105 xor 12 = 101.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
