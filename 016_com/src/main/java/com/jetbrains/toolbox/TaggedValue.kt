/*
 * Holds a label, a timestamp and a payload as an immutable value whose equality and hash cover all
 * three fields. Its text form interleaves pieces of a decoded string table with the three fields,
 * in the order label, timestamp, payload. The table is built once, when the companion is first
 * used.
 */
package com.jetbrains.toolbox

class TaggedValue(val label: String, val timestamp: Long, val payload: ContentSource) {
    override fun toString(): String = StringBuilder("")
            .append(strings[1])
            .append(label)
            .append(strings[2])
            .append(timestamp)
            .append(strings[3])
            .append(payload)
            .append("").toString()

    /**
     * Uses a 31-multiplier mix: with label hash h, timestamp hash t and payload hash p, the result
     * is (h*31 + t)*31 + p. Objects that are equal under equals therefore get equal hashes.
     */
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = result * 31 + timestamp.hashCode()
        result = result * 31 + payload.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // The identity check lets a value equal itself without comparing fields. Payload is
        // compared through its own equals.
        return this === other || (other is TaggedValue && label == other.label && timestamp == other.timestamp && payload == other.payload)
    }

    companion object
    {
        private val strings:Array<String> = decodeStrings()
    }
}

// Builds the string table from its two encoded parts.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(5)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 11
    var offset = -1
    var key = 51
    var secondPart = false
    while (true) {
        offset++
        decoded[count++] = decodeChunk(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // After each chunk, the char at the new offset gives the next chunk's length. The offset++
        // at the top of the loop skips that char before the next substring is read.
        if (offset < length) {
            chunkLength = data[offset].code
        } else if (!secondPart) {
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 12
            offset = -1
            key = 92
        } else {
            break
        }
    }
    return decoded as Array<String>
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    // A one-char chunk has its char xored with 0x37 before decodeChunk; longer chunks are left as
    // they are.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 74
            1 -> 2
            2 -> 50
            3 -> 17
            4 -> 126
            5 -> 67
            else -> 55
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
