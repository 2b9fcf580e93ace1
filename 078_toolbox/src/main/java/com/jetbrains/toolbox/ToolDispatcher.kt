/*
 * Routes show, hide and move requests for a product to the ChannelRegistry channel for its
 * location, and releases that location when a product is removed. Each request carries an entry
 * from a string table that is decoded lazily on first use.
 */
package com.jetbrains.toolbox

private val strings: Array<String> by lazy { decodeStrings() }

class ToolDispatcher(private val state: DataStore, private val actions: ChannelRegistry) {

    fun showTool(tool: ProductDescriptor) {
        actions.channelFor(tool.location).dispatch(tool, strings[4])
    }

    fun removeTool(tool: ProductDescriptor) {
        actions.release(tool.location)
    }

    fun hideTool(tool: ProductDescriptor) {
        actions.channelFor(tool.location).dispatch(tool, strings[7])
    }

    fun moveTool(tool: ProductDescriptor, target: ProductDescriptor, visible: Boolean = true) {
        // Only the target's location and descriptor are used here; visible chooses between two
        // table entries.
        actions.channelFor(target.location).dispatch(target, if (visible) strings[0] else strings[8])
    }
}

// The string table is stored in two length-prefixed segments, each decoded with its own key.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(11)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 8
    var offset = -1
    var key = 25
    var secondSegment = false
    // Each pass decodes one chunk, then reads the next chunk's length from the character right
    // after it; the first length of each segment is fixed.
    while (true) {
        offset++
        result[count++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
            continue
        }
        // When the first segment ends, the loop starts over on the second segment with its own key
        // and opening length.
        if (secondSegment) {
            break
        }
        secondSegment = true
        data = ""
        length = data.length
        chunkLength = 10
        offset = -1
        key = 98
    }
    return result as Array<String>
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra XOR before decoding.
        chars[0] = (chars[0].code xor 0x5a).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 24
            1 -> 101
            2 -> 113
            3 -> 27
            4 -> 13
            5 -> 84
            else -> 90
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
