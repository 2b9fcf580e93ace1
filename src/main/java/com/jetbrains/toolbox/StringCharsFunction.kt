/*
 * Maps a string to the lazy sequence of its characters, so it can be passed wherever a (String) ->
 * Sequence<Char> is expected. It also builds a private name once, at initialization, with a
 * positional xor mask that repeats every seven characters.
 */
package com.jetbrains.toolbox

import kotlin.sequences.Sequence
import kotlin.text.asSequence

object StringCharsFunction : (String) -> Sequence<Char>{
    override operator fun invoke(p: String): Sequence<Char> {
        return p.asSequence()
    }

    // Decodes the XOR-encoded parameter name.
    private val parameterName = run {
        val chunk = "".toCharArray()
        if (chunk.size < 2) {
            chunk[0] = (chunk[0].code xor 2).toChar()
        }
        for (i in chunk.indices) {
            chunk[i] = (chunk[i].code xor (88 xor when(i % 7) {
                0 -> 83
                1 -> 81
                2 -> 77
                3 -> 7
                4 -> 10
                5 -> 124
                else -> 2
            })).toChar()
        }
        String(chunk).intern()
    }
}
