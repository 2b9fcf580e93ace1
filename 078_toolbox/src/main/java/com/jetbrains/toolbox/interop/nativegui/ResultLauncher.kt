/*
 * Accepts a pair of a string and an fR value and handles it synchronously by running a
 * SendBufferCoroutine, built from this launcher and the pair, inside runBlocking. The DT service
 * is a public field, so it can be reached through the launcher passed to the coroutine.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DT
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

/**
 * Handles a result by running a blocking coroutine.
 */
internal class ResultLauncher(val service: DT) :
    (Pair<String, fR>) -> Unit, Lambda<Unit>(1) {
    override operator fun invoke(p1: Pair<String, fR>) {
        // invoke returns only after the coroutine finishes, so the calling thread is held for the
        // whole send, and any exception from the coroutine is rethrown here.
        runBlocking { SendBufferCoroutine(this@ResultLauncher, p1)() }
    }

    companion object {
        private val text = decode(96, flip(""))

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0xe).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 38
                    1 -> 82
                    2 -> 96
                    3 -> 104
                    4 -> 108
                    5 -> 6
                    else -> 14
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
