/*
 * Exposes runAction, which sends one Unit event to the given bus, and builds a private string at
 * load time by XOR-ing characters against a seed and a seven-entry key cycle.
 */
@file:JvmName("ActionRunner")

package com.jetbrains.toolbox

private val paramName = decodeString(28, toCharBuffer(""))

fun runAction(bus: EventBus<Unit>) {
    bus.dispatch(Unit)
}

private fun toCharBuffer(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 'h'.code).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    var index = 0
    var keySeed = seed
    var buffer = chars
    while (index < buffer.size) {
        // Each character is XORed with the seed and a key chosen by index modulo 7, so index 8
        // reuses the key for index 1.
        buffer[index] = (buffer[index].code xor (keySeed xor when (index % 7) {
            0 -> 123
            1 -> 106
            2 -> 78
            3 -> 23
            4 -> 16
            5 -> 61
            else -> 104
        })).toChar()
        index += 1
    }
    return String(buffer).intern()
}
