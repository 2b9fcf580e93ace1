/*
 * Hands a throwable to a reporting call and then sends a Unit signal on the host's channel. The
 * message text for that call comes from a three-entry string table. The table is built once, when
 * the file's top-level values initialize, by splitting packed data into length-prefixed chunks and
 * transforming each chunk character by character.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Bv
import com.jetbrains.toolbox.EventChannels
import org.tinylog.b.VX

/**
 * The error goes to VX.j.b together with the third table entry before the Unit signal is sent, so
 * the signal always follows the report.
 */
suspend fun reportError(scope: Bv, error: Throwable, host: EventChannels) {
    VX.j.b(error, strings[2])
    host.unitChannelFour.send(Unit)
}

private val strings: Array<String?> = decodeStrings()

// Splits the encoded data into length-prefixed chunks and decodes each one
private fun decodeStrings(): Array<String?> {
    // Each chunk fills the next of three slots, so the data can hold at most three chunks.
    val result = arrayOfNulls<String>(3)
    var index = 0
    val data = ""
    var chunkLength = 10
    var position = -1
    while (true) {
        position++
        result[index++] = decode(59, prepare(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= data.length) {
            break
        }
        // The character after a chunk carries the next chunk's length as its char code. The
        // pre-increment then skips that character: a 10-character first chunk at indices 0 to 9
        // puts the next length at 10 and that chunk's start at 11.
        chunkLength = data[position].code
    }
    return result
}

private fun prepare(value: String): CharArray {
    val chars = value.toCharArray()
    // Only single-character chunks get this extra xor with 7; longer chunks pass through
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 7).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // Each character is xored with the key combined with a mask that repeats every seven
        // positions, so index 8 uses the same mask as index 1.
        val mask = when (i % 7) {
            0 -> 91
            1 -> 102
            2 -> 65
            3 -> 107
            4 -> 124
            5 -> 5
            else -> 7
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
