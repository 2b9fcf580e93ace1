/*
 * Hands a caller's block, wrapped in WorkerRunLambda, to Cu.a, and decodes one parameter name from
 * a character table when the object is first used.
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.Cu
import b.a.Df

object CoroutineLauncher {
    // Name of the launch parameter, decoded when the object is initialized
    private val PARAM_NAME = decrypt(
        36,
        toXorChars("")
    )

    /**
     * The block is not run here; only the WorkerRunLambda wrapping it goes to Cu.a, with the fixed
     * values null, 2 and null.
     */
    fun launch(block: () -> Unit) {
        Cu.a(
            Df.a,
            C7.a(),
            null,
            WorkerRunLambda(block, null),
            2,
            null,
        )
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 8).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val key = when (pos % 7) {
                0 -> 21
                1 -> 117
                2 -> 34
                3 -> 2
                4 -> 49
                5 -> 118
                else -> 8
            }
            // Each character is XORed with seed xor a key that repeats every seven positions; with
            // seed 36, position 9 uses key 34, so the mask is 6.
            chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
